/*
 * Drives the start screen: it closes without BLE, asks for Bluetooth and permissions when
 * Bluetooth is off, toggles the adapter, scans through the list dialog, connects and syncs the
 * picked lamp before home opens, and reconnects a saved lamp when the link drops.
 */
package com.elrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.AquariumLampActivity;
import com.elrabex.aquariumlamp.DialogActivity;
import com.elrabex.aquariumlamp.HomeActivity;
import com.elrabex.aquariumlamp.R;
import com.elrabex.stubs.Lamp;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartScreenTest extends Driver {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Test
	public void launchWithBluetoothOffAsksToEnableItAndForPermissions() {
		shadowOf(adapter).setEnabled(false);
		AquariumLampActivity start = phone.launch(AquariumLampActivity.class);
		// With BLE present but switched off, the screen stays open and asks instead of closing.
		assertFalse(start.isFinishing());
		assertTrue(started(start).contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
		// containsAll lets the request carry more permissions than these three.
		assertEquals(101, asked.requestCode);
		assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));
		click(R.id.btn_scan_2);
		// Scan while Bluetooth is off only asks again; exactly one action was started, so no scan
		// dialog opened.
		assertEquals(Arrays.asList(BluetoothAdapter.ACTION_REQUEST_ENABLE), started(start));
	}

	@Test
	public void withoutBleTheStartScreenCloses() {
		shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertTrue(phone.launch(AquariumLampActivity.class).isFinishing());
	}

	@Test
	public void bluetoothSwitchTurnsTheAdapterOffThenAsksToTurnItOn() {
		AquariumLampActivity start = phone.launch(AquariumLampActivity.class);
		click(R.id.aquarium_lamp_btn_on_off);
		assertFalse(adapter.isEnabled());
		// The first tap switches the adapter off directly; the second tap asks the user to switch
		// it on, and the button already shows on.
		assertEquals(R.drawable.btn_off, background(start, R.id.aquarium_lamp_btn_on_off));
		click(R.id.aquarium_lamp_btn_on_off);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started(start).get(0));
		assertEquals(R.drawable.btn_on, background(start, R.id.aquarium_lamp_btn_on_off));
	}

	@Test
	public void scanListsEachLampOnceByNameAndReturnsThePickedAddress() {
		Lamp second = new Lamp("Lamp Two", "00:11:22:33:44:02");
		phone.launch(AquariumLampActivity.class);
		DialogActivity dialog = open(R.id.btn_scan_2);
		assertTrue(MyApplication.isInConnection);
		lamp.advertise();
		second.advertise();
		// Lamp One advertises twice but is listed once, in the order the lamps were first seen.
		lamp.advertise();
		ListView list = (ListView) dialog.findViewById(R.id.lv_scan);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertEquals("Lamp One", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Lamp Two", ((TextView) list.getChildAt(1)).getText().toString());
		// Picking row 1 returns the second lamp's address with result code 2 and stops the scan,
		// so no scan callback stays registered.
		shadowOf(list).performItemClick(1);
		assertEquals(2, shadowOf(dialog).getResultCode());
		assertEquals("00:11:22:33:44:02", shadowOf(dialog).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void aScanClosedWithoutAPickLetsTheLoopsTryAgainAndLeavesTheNextScanAlone() {
		phone.launch(AquariumLampActivity.class);
		((Activity) open(R.id.btn_scan_2)).finish();
		phone.follow();
		assertFalse(MyApplication.isInConnection);
		// A new scan later sets the flag again, and seven more seconds must not clear it: nothing
		// left over from the first scan may end the second.
		phone.run(6000);
		open(R.id.btn_scan_2);
		phone.run(7000);
		assertTrue(MyApplication.isInConnection);
	}

	@Test
	public void pickedLampIsConnectedSyncedAndHomeOpens() {
		lamp.red = 51;
		lamp.white = 0;
		Activity shown = connectedHome();
		assertTrue(shown instanceof HomeActivity);
		assertTrue(MyApplication.isConnBluetooth && lamp.isConnected());
		// The picked address is saved under the key that the last test fills in before launch.
		assertEquals("00:11:22:33:44:01", MyApplication.settings.getString("Current_Device_MAC", null));
		// Connecting first sends a frame whose byte 1 is 0, as the clock frame has, and then one
		// with the checksum 3 + 1 + 1 = 5.
		assertEquals(0x00, lamp.frames.get(0)[1]);
		assertArrayEquals(new byte[] {-15, 3, 1, 1, 5, 0x55}, lamp.frames.get(1));
		// The app's levels and times now come from the lamp: red 51 and white 0 as set here, and
		// sunrise hour 8 and sunset minute 30 as the lamp has them.
		assertEquals(51, MyApplication.count_red);
		assertEquals(0, MyApplication.count_white);
		assertEquals(8, MyApplication.sunrise_hour_temp);
		assertEquals(30, MyApplication.sunset_minute_temp);
	}

	@Test
	public void startScreenFollowsADroppedLinkAndReconnects() {
		// With an address saved, launching the start screen connects to it without a scan within
		// 800 ms.
		MyApplication.settings.edit().putString("Current_Device_MAC", "00:11:22:33:44:01").commit();
		AquariumLampActivity start = phone.launch(AquariumLampActivity.class);
		phone.run(800);
		assertTrue(lamp.isConnected());
		lamp.drop();
		phone.run(100);
		assertFalse(MyApplication.isConnBluetooth);
		assertEquals(R.drawable.interpet_off, drawn(((android.widget.ImageView) start.findViewById(R.id.iv_interpet)).getDrawable()));
		// Within another 600 ms the link and the icon are back.
		phone.run(600);
		assertTrue(lamp.isConnected() && MyApplication.isConnBluetooth);
		assertEquals(R.drawable.interpet, drawn(((android.widget.ImageView) start.findViewById(R.id.iv_interpet)).getDrawable()));
	}
}
