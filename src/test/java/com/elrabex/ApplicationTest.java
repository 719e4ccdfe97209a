/*
 * Checks application-wide pieces that no single screen owns: the text hint dialog, how crashes are
 * logged and passed on, the signal-strength broadcast, how status and level frames set the shared
 * levels and on-flags, how an attempt ends after a failed service discovery, which incoming lamp
 * frames pass, and the clock frame.
 */
package com.elrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.TextView;

import com.elrabex.application.MyApplication;
import com.elrabex.application.MyCrashHandler;
import com.elrabex.aquariumlamp.HomeActivity;
import com.elrabex.aquariumlamp.R;
import com.elrabex.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ApplicationTest extends Driver {

	@Test
	public void textHintShowsTheTitleAndTheTextOnFourFifthsOfTheScreen() {
		HomeActivity home = phone.launch(HomeActivity.class);
		MyApplication.messageHint(home, "Feed the fish");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.dialog_title), ((TextView) dialog.findViewById(R.id.dialog_point)).getText().toString());
		assertEquals("Feed the fish", ((TextView) dialog.findViewById(R.id.dialog_tv)).getText().toString());
		// Four fifths of a 320-pixel-wide screen, the same width HomeTest computes as 320 / 10 *
		// 8.
		assertEquals(256, dialog.getWindow().getAttributes().width);
	}

	@Test
	public void crashIsLoggedAndHandedOnToTheHandlerBefore() throws InterruptedException {
		// The handler is already the default before the test touches it.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyCrashHandler);
		final List<Throwable> before = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> before.add(e));
		// The lambda, not the handler itself, is the default now, so init keeps the lambda as the
		// handler to pass crashes on to; the crash must reach it exactly once, after it is logged.
		MyCrashHandler.instance().init();
		final RuntimeException crash = new RuntimeException("crash");
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		thread.join();
		assertEquals(1, before.size());
		assertSame(crash, before.get(0));
		assertSame(crash, ShadowLog.getLogsForTag("MyCrashHandler").get(0).throwable);
	}

	@Test
	public void signalStrengthIsBroadcast() {
		connectedHome();
		MyApplication.mBluetoothLeService.readRemoteRssi();
		Intent rssi = null;
		for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
			rssi = "ACTION_GET_RSSI".equals(sent.getAction()) ? sent : rssi;
		}
		assertEquals(-60, rssi.getIntExtra("rssi", 0));
	}

	@Test
	public void statusAndLevelsBothClearTheFlagsOfZeroLevels() {
		MyApplication.isOnLight = MyApplication.isOnLight01 = MyApplication.isOnLight02 = MyApplication.isOnLight03 = true;
		// Every flag is set beforehand, so the asserts show that this frame clears them; its red
		// count of 0 is one of the zero levels.
		MyApplication.setLightAndTime(new byte[] {-85, 3, 8, 0, 0, 0, 1, 9, 15, 19, 45, 0, 0x55});
		assertEquals(0, MyApplication.count_red);
		assertEquals(15, MyApplication.sunrise_minute_temp);
		assertEquals(45, MyApplication.sunset_minute_temp);
		assertFalse(MyApplication.isOnLight || MyApplication.isOnLight01 || MyApplication.isOnLight02 || MyApplication.isOnLight03);
		// A red level of 0x80 = 128 sets only isOnLight and isOnLight01, and isOnLight02 and
		// isOnLight03 stay off.
		MyApplication.setLightColor(new byte[] {(byte) 0x80, 0, 0});
		assertEquals(128, MyApplication.count_red);
		assertTrue(MyApplication.isOnLight && MyApplication.isOnLight01);
		assertFalse(MyApplication.isOnLight02 || MyApplication.isOnLight03);
		// Zeroing the levels again clears the flags that the last frame turned on.
		MyApplication.setLightColor(new byte[] {0, 0, 0});
		assertFalse(MyApplication.isOnLight || MyApplication.isOnLight01);
	}

	@Test
	public void failedServiceDiscoveryLeavesTheTimeoutToEndTheAttempt() {
		BluetoothLeService service = phone.service;
		service.initialize();
		BluetoothGatt bare = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:09")
				.connectGatt(phone.app, false, service.mGattCallback);
		service.connect(bare);
		// The flag marks the attempt; after a failed discovery the attempt ends only when its
		// timeout runs out, within the ten simulated seconds.
		MyApplication.isInConnection = true;
		service.mGattCallback.onConnectionStateChange(bare, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		service.mGattCallback.onServicesDiscovered(bare, BluetoothGatt.GATT_FAILURE);
		phone.run(10000);
		assertFalse(MyApplication.isInConnection);
	}

	@Test
	public void onlyWellFormedLampFramesPass() {
		BluetoothLeService service = phone.service;
		// These pass: before the final 0x55 the checksum is 3 + 1 + 1 = 5, or with signed bytes 3
		// + 2 - 1 - 1 = 3, and the third byte matches the number of data bytes.
		assertTrue(service.calibrationData(new byte[] {-85, 3, 1, 1, 5, 0x55}));
		assertTrue(service.calibrationData(new byte[] {-85, 3, 2, -1, -1, 3, 0x55}));
		// Each failing frame breaks one thing: the first byte, the last byte, the checksum, the
		// data count, a count of 0x80 (-128 as a signed byte), the missing end byte, or the array
		// itself.
		assertFalse(service.calibrationData(new byte[] {-86, 3, 1, 1, 5, 0x55}));
		assertFalse(service.calibrationData(new byte[] {-85, 3, 1, 1, 5, 0x56}));
		assertFalse(service.calibrationData(new byte[] {-85, 3, 1, 1, 6, 0x55}));
		assertFalse(service.calibrationData(new byte[] {-85, 3, 1, 1, 5}));
		assertFalse(service.calibrationData(new byte[] {-85, 3, 2, 1, 5, 0x55}));
		assertFalse(service.calibrationData(new byte[] {-85, 3, (byte) 0x80, 1, 5, 0x55}));
		assertFalse(service.calibrationData(null));
	}

	@Test
	public void timeSyncFrameCarriesTheClockAndItsChecksum() {
		byte[] frame = phone.service.getCurrentTime();
		Calendar now = Calendar.getInstance();
		assertEquals(11, frame.length);
		// Byte 3 is the last two digits of the year and byte 4 is the month counted from 1,
		// because Calendar counts months from 0.
		assertArrayEquals(new byte[] {-15, 0, 6, (byte) (now.get(Calendar.YEAR) % 100), (byte) (now.get(Calendar.MONTH) + 1)},
				new byte[] {frame[0], frame[1], frame[2], frame[3], frame[4]});
		int sum = 0;
		for (int i = 1; i < 9; i++) {
			sum += frame[i];
		}
		// The checksum adds bytes 1 to 8 as signed values and keeps only the low 8 bits, so a sum
		// above 127 wraps.
		assertEquals((byte) sum, frame[9]);
		assertEquals(0x55, frame[10]);
	}
}
