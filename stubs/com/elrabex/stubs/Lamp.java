/*
 * Stand-in for the aquarium lamp, a Bluetooth LE device, which is not rebuilt here. It advertises
 * service 1950 to the running LE scans, offers 2A6B, 2A6C and 2A6D when the app connects, reads
 * every frame that the app writes and answers from its own state as the lamp's protocol says. It
 * is wired in through Robolectric's Bluetooth shadows.
 */
package com.elrabex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Lamp {
	private static final UUID SERVICE = uuid(0x1950), LEVELS = uuid(0x2A6B), COMMANDS = uuid(0x2A6C),
			REPLIES = uuid(0x2A6D), CONFIG = uuid(0x2902);

	public final String name;
	public final BluetoothDevice device;
	/** The lamp's state: levels 0-255, the sunrise/sunset switch and its four times. */
	public int red = 255, blue = 255, white = 255, sunOn = 1, riseH = 8, riseM = 0, setH = 20, setM = 30;
	/** Every frame the lamp has read, in order. */
	public final List<byte[]> frames = new ArrayList<byte[]>();

	private final Handler radio = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic replies;
	private boolean notifying;

	public Lamp(String name, String address) {
		this.name = name;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	private static UUID uuid(int id) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}

	/** Sends one advertisement, with service 1950 and the name, to every running LE scan. */
	public void advertise() {
		byte[] n = name.getBytes();
		byte[] record = Arrays.copyOf(new byte[] {3, 3, 0x50, 0x19, (byte) (n.length + 1), 9}, 6 + n.length);
		System.arraycopy(n, 0, record, 6, n.length);
		for (BluetoothAdapter.LeScanCallback scan
				: new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			scan.onLeScan(device, -50, record);
		}
	}

	/** The link drops, as when the lamp is switched off; it can be connected again. */
	public void drop() {
		notifying = false;
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	public byte[] lastFrame() {
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	/** A new connectGatt on this lamp's address: offer the service and post the connection. */
	private void accept(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt link = shadowOf(newGatt);
		gatt = newGatt;
		app = link.getGattCallback();
		notifying = false;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
		service.addCharacteristic(new BluetoothGattCharacteristic(LEVELS, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(COMMANDS, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
		replies = new BluetoothGattCharacteristic(REPLIES, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		replies.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(replies);
		link.addDiscoverableService(service);
		link.setRssi(-60);
		link.setGattCallback(new Radio());
		radio.post(() -> link.notifyConnection(device.getAddress()));
	}

	/** Hears what the app writes and hands every event on to the app's own callback. */
	private class Radio extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			notifying = CONFIG.equals(d.getUuid())
					&& Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] frame = c.getValue().clone();
			frames.add(frame);
			app.onCharacteristicWrite(g, c, status);
			if (LEVELS.equals(c.getUuid())) {
				levels(frame);
			} else if (COMMANDS.equals(c.getUuid())) {
				command(frame);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}
	}

	/** 2A6B: three levels, one preset byte, or a save frame. */
	private void levels(byte[] f) {
		if (f.length == 3) {
			red = f[0] & 0xFF;
			blue = f[1] & 0xFF;
			white = f[2] & 0xFF;
		} else if (f.length == 1 && f[0] >= 10 && f[0] <= 12) {
			red = blue = white = 255;
			sunOn = 1;
			riseH = f[0] == 11 ? 11 : 9;
			riseM = setM = 0;
			setH = f[0] == 10 ? 19 : 21;
		} else if (payload(f) != null && f[1] == 0x05) {
			reply(0x05, 1);
		}
	}

	/** 2A6C: time sync, status request, timer, master and channel switches. */
	private void command(byte[] f) {
		byte[] p = payload(f);
		if (p == null) {
			return;
		}
		switch (f[1]) {
		case 0x00:
			reply(0x00, p.length == 6 ? 1 : 0);
			break;
		case 0x03:
			reply(0x03, red, blue, white, sunOn, riseH, riseM, setH, setM);
			break;
		case 0x02:
			sunOn = p[0];
			riseH = p[1];
			riseM = p[2];
			setH = p[3];
			setM = p[4];
			reply(0x02, 1);
			break;
		case 0x06:
			red = blue = white = p[0] == 0 ? 255 : 0;
			break;
		case 0x04:
			int level = p[1] == 0 ? 255 : 0;
			if (p[0] == 1) {
				red = level;
			} else if (p[0] == 2) {
				blue = level;
			} else if (p[0] == 3) {
				white = level;
			}
			break;
		}
	}

	/** The payload of a well-formed frame F1 command n payload checksum 55, else null. */
	private static byte[] payload(byte[] f) {
		if (f.length < 5 || f[0] != (byte) 0xF1 || f.length != f[2] + 5 || f[f.length - 1] != 0x55) {
			return null;
		}
		return checksum(f, f.length - 2) == f[f.length - 2] ? Arrays.copyOfRange(f, 3, f.length - 2) : null;
	}

	private static byte checksum(byte[] f, int end) {
		int sum = 0;
		for (int i = 1; i < end; i++) {
			sum += f[i];
		}
		return (byte) sum;
	}

	/** Notifies AB command n payload checksum 55 on 2A6D, as the radio would, a moment later. */
	private void reply(int command, int... payload) {
		final byte[] r = new byte[payload.length + 5];
		r[0] = (byte) 0xAB;
		r[1] = (byte) command;
		r[2] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			r[i + 3] = (byte) payload[i];
		}
		r[r.length - 2] = checksum(r, r.length - 2);
		r[r.length - 1] = 0x55;
		final BluetoothGatt to = gatt;
		radio.post(() -> {
			if (notifying && to == gatt) {
				replies.setValue(r);
				app.onCharacteristicChanged(to, replies, r);
			}
		});
	}
}
