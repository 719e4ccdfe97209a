/*
 * Splash and connect screen that binds the BLE service, makes sure Bluetooth is on, and then
 * either opens HomeActivity or keeps trying to reach the saved device. One Handler runs two
 * Runnables: a one-shot check posted 2 s after each onResume, and a reconnect loop that reads
 * "Current_Device_MAC" and calls connectBluetooth. Connection state lives in MyApplication static
 * fields, which connectBluetooth and the GATT broadcast receiver update. DialogActivity returns a
 * chosen address through onActivityResult. A later connected broadcast opens HomeActivity only
 * when firstConnectionBluetooth and whetherScanningFlag are both true. onPause removes both
 * Runnables and onResume posts them again.
 */
package com.elrabex.aquariumlamp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrabex.application.MyApplication;
import com.elrabex.service.BluetoothLeService;

public class AquariumLampActivity extends Activity implements
		View.OnClickListener {
	private BluetoothLeService mBluetoothLeService;
	private Button btn_scan, btn_on_off;
	private ImageView iv_interpet;
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mBluetoothAdapter;
	private Handler mHandler;
	private Runnable jumpInterface_runnable;
	/**
	 * Set when the 2 s check finds no link, or when a new connection starts from the picker; the
	 * connected broadcast opens HomeActivity only while this is true, and clears it when it does.
	 */
	private boolean firstConnectionBluetooth = false;
	private Runnable bluetoothReconn_runnable;
	/**
	 * Set by the connected broadcast and cleared by the disconnected one, so only the first
	 * disconnect after a connect restarts the reconnect loop.
	 */
	private boolean removeCallbacksFlag = false;
	/**
	 * Cleared when the scan button opens the picker and set again in onResume; both jump paths
	 * require it, so no screen change happens while a device is being chosen.
	 */
	private boolean whetherScanningFlag = true;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 101 is the code passed to requestPermissions in onCreate; only grantResults[0], the
		// storage permission listed first, decides the outcome, and a denial ends the whole
		// process.
		case 101:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "Permission request success",
						Toast.LENGTH_SHORT).show();
			} else {
				System.exit(0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aquarium_lamp);
		// The service binds asynchronously, so mBluetoothLeService stays null until
		// onServiceConnected runs; the receiver registered below is unregistered in onDestroy.
		Intent gattServiceIntent = new Intent(AquariumLampActivity.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
		registerReceiver(mBroadcastReceiver, mIntentFilter);
		init();
		initBluetooth();

		// Runtime permissions on Android 6.0 and later
		if (Build.VERSION.SDK_INT >= 23) {
			// The request runs only when storage access is missing, and the two location
			// permissions are asked for in the same dialog.
			if ((ContextCompat.checkSelfPermission(AquariumLampActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(AquariumLampActivity.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION },
						101);
			}
		}
	}

	private void initBluetooth() {
		// Use this check to determine whether BLE is supported on the device.
		final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// Without BLE support or an adapter the screen finishes, and
		// MyApplication.mBluetoothAdapter is left unset by this screen.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)
				|| mBluetoothAdapter == null) {
			finish();
			return;
		}
		// The Runnables and connectBluetooth read the adapter through this static field, not
		// through the local one.
		MyApplication.mBluetoothAdapter = mBluetoothAdapter;
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The answer comes back to onActivityResult, where a cancel with this request code
			// turns the on/off button image to off.
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	private void init() {
		btn_scan = (Button) findViewById(R.id.btn_scan_2);
		iv_interpet = (ImageView) findViewById(R.id.iv_interpet);
		btn_on_off = (Button) findViewById(R.id.aquarium_lamp_btn_on_off);
		btn_scan.setOnClickListener(this);
		btn_on_off.setOnClickListener(this);
		mHandler = new Handler();
		jumpInterface_runnable = new Runnable() {
			@Override
			public void run() {
				Log.e("TAG", "-----------------2s\u5b9a\u65f6\u65f6\u95f4\u5230-------------------------");
				// If a link already exists and no device is being picked, move on to HomeActivity;
				// otherwise arm firstConnectionBluetooth so the next connected broadcast performs
				// the jump instead.
				if (MyApplication.isConnBluetooth && whetherScanningFlag) {
					Intent intent = new Intent(AquariumLampActivity.this,
							HomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					firstConnectionBluetooth = true;
				}
			} 
		};
		bluetoothReconn_runnable = new Runnable() {
			@Override
			public void run() {
				Log.e("TAG", "------------" + MyApplication.isConnBluetooth
						+ "------\u91cd\u8fde------------"
						+ MyApplication.mBluetoothAdapter.isEnabled()
						+ "-------------" + MyApplication.isInConnection);
				// The "XXX" default fails checkBluetoothAddress, so with no saved device this run
				// neither connects nor posts itself again, and the loop ends.
				String device_MAC = MyApplication.settings.getString(
						"Current_Device_MAC", "XXX");
				boolean isBluetoothMac = BluetoothAdapter
						.checkBluetoothAddress(device_MAC);
				// A connect starts only with no link, no attempt in progress and the adapter on;
				// isInConnection keeps a new attempt from starting while the loop keeps ticking.
				if (!MyApplication.isConnBluetooth &&
						!MyApplication.isInConnection
						&& MyApplication.mBluetoothAdapter.isEnabled()) {
					Log.e("TAG", "------------------\u91cd\u8fde-----------device_MAC--------------" + device_MAC);
					if (isBluetoothMac) {
						Log.e("TAG", "------------------\u91cd\u8fde-----------scanLeDevice--------------");
						connectBluetooth(device_MAC);
					}
				}
				// Repost after 500 ms while the adapter is off and after 2000 ms while it is on,
				// but only with a valid saved address; onPause and the connected broadcast also
				// remove it.
				if (!MyApplication.mBluetoothAdapter.isEnabled()) {
					if (isBluetoothMac) {
						mHandler.postDelayed(bluetoothReconn_runnable, 500);
					}
				} else {
					if (isBluetoothMac) {
						Log.e("TAG", "------------------\u91cd\u8fde-------3------------------");
						mHandler.postDelayed(bluetoothReconn_runnable, 2000);
					}
				}
			}
		};

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scan_2:
			// Cleared before the picker opens so neither the 2 s check nor a connected broadcast
			// can leave this screen meanwhile.
			whetherScanningFlag = false;
			if (mBluetoothAdapter.isEnabled()) {
				// DialogActivity's answer is handled by the resultCode 2 branch of
				// onActivityResult.
				startActivityForResult(new Intent(AquariumLampActivity.this,
						DialogActivity.class), 0);
			} else {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				// The button shows "on" before the user answers; a cancel sets it back to off in
				// onActivityResult.
				btn_on_off.setBackgroundResource(R.drawable.btn_on);
			}
			break;
		case R.id.aquarium_lamp_btn_on_off:
			if (mBluetoothAdapter.isEnabled()) {
				// disable() turns the adapter off with no prompt; the reconnect loop then polls
				// every 500 ms until it is on again.
				mBluetoothAdapter.disable();
				btn_on_off.setBackgroundResource(R.drawable.btn_off);
			} else {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				btn_on_off.setBackgroundResource(R.drawable.btn_on);
			}
			break;
		default:

			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This switches on resultCode, not requestCode. 2 is the result expected from
		// DialogActivity, with the chosen address in the extras under BluetoothDevice.EXTRA_DEVICE.
		switch (resultCode) {
		case RESULT_CANCELED:
			if (requestCode == REQUEST_ENABLE_BT) {
				Log.e("info", "resultCode = " + resultCode);
				btn_on_off.setBackgroundResource(R.drawable.btn_off);
			}
			break;
		case 2:
			// This branch reads the extras of data directly; the value is the address string
			// chosen in the picker.
			String device_MAC = data.getExtras().getString(
					BluetoothDevice.EXTRA_DEVICE);
			String current_device_MAC = MyApplication.settings.getString(
					"Current_Device_MAC", "XXX");
			// Example: the picker returns the saved address while connected, so no reconnect
			// happens and firstConnectionBluetooth becomes false, leaving the jump to the 2 s
			// check in onResume.
			if (!current_device_MAC.equals(device_MAC)
					|| !MyApplication.isConnBluetooth) {
				connectBluetooth(device_MAC);
				firstConnectionBluetooth = true;
			} else {
				firstConnectionBluetooth = false;
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		changeInterpetState();
		Log.e("tag", "MyApplication.isConnBluetooth"
				+ MyApplication.isConnBluetooth);
		if (!MyApplication.isConnBluetooth) {
			// The reconnect loop starts only while disconnected; the jump check is posted on every
			// resume.
			mHandler.postDelayed(bluetoothReconn_runnable, 500);
		}
		// Reset before the check is posted; onActivityResult runs before onResume, so a return
		// from the picker gets the flag back in time.
		whetherScanningFlag = true;
		mHandler.postDelayed(jumpInterface_runnable, 2000);

	}

	/*********************************************************************************
	 * Connects to the Bluetooth device with the given address.
	 * 
	 * @param address
	 *            the address
	 */
	public void connectBluetooth(String address) {
		// Marks an attempt in progress first so both loops skip while it runs. It then closes the
		// previous GATT link, pauses the calling thread (the main thread for every caller here)
		// for 500 ms, and resolves the device.
		Log.e("TAG", "==============connectBluetooth2---------========"
				+ address);
		MyApplication.isConnBluetooth = false;
		MyApplication.isInConnection = true;
		mBluetoothLeService.close();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothDevice device = MyApplication.mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			// With no device, clear the attempt flag so the reconnect loop can try again.
			MyApplication.isInConnection = false;
			return;
		} else {

			// Remember the MAC address of the device being connected
			MyApplication.editor.putString("Current_Device_MAC",
					device.getAddress()).commit();
			// autoConnect false makes a direct connect attempt; GATT callbacks go to the service's
			// mGattCallback, and the returned handle is given to the service.
			BluetoothGatt mBluetoothGatt = device.connectGatt(
					AquariumLampActivity.this, false,
					MyApplication.mBluetoothLeService.mGattCallback);
			MyApplication.mBluetoothLeService.connect(mBluetoothGatt);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.aquarium_lamp, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reconnecting and jumping run only while this screen is visible; onResume posts both
		// again.
		mHandler.removeCallbacks(bluetoothReconn_runnable);
		mHandler.removeCallbacks(jumpInterface_runnable);
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// Publishing the service lets connectBluetooth and other screens reach it; a failed
			// initialize closes this screen.
			MyApplication.mBluetoothLeService = mBluetoothLeService;
			 if (!mBluetoothLeService.initialize()) {
			 finish();
			 }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.elrabex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
				// On connect: refresh the icon, reset the four light flags, end the attempt, stop
				// the reconnect loop and arm removeCallbacksFlag for the next disconnect.
				changeInterpetState();
				MyApplication.isOnLight = false;
				MyApplication.isOnLight01 = false;
				MyApplication.isOnLight02 = false;
				MyApplication.isOnLight03 = false;
				Log.e("TAG", "whetherScanningFlag====" + whetherScanningFlag);
				MyApplication.isInConnection = false;
				removeCallbacksFlag = true;
				mHandler.removeCallbacks(bluetoothReconn_runnable);
				// Jump only when a jump is pending and no device is being picked.
				if (firstConnectionBluetooth && whetherScanningFlag) {
					startActivity(new Intent(AquariumLampActivity.this,
							HomeActivity.class));
					firstConnectionBluetooth = false;
					// Connected: stop the reconnect and jump timers
					mHandler.removeCallbacks(bluetoothReconn_runnable);
					mHandler.removeCallbacks(jumpInterface_runnable);
					finish();
				}
			} else if ("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				changeInterpetState();
				// Restarts the loop once per connection; the flag is cleared right after.
				if (removeCallbacksFlag) {
					mHandler.postDelayed(bluetoothReconn_runnable, 500);
				}
				removeCallbacksFlag = false;
			}
		}
	};

	public void changeInterpetState() {
		Log.e("TAG", "MyApplication.isConnBluetooth========="
				+ MyApplication.isConnBluetooth);
		// The icon follows MyApplication.isConnBluetooth, not the broadcast that triggered the
		// call.
		if (MyApplication.isConnBluetooth) {
			iv_interpet.setImageResource(R.drawable.interpet);
		} else {
			iv_interpet.setImageResource(R.drawable.interpet_off);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes onCreate's receiver registration and service binding, then stops the service.
		unregisterReceiver(mBroadcastReceiver);
		unbindService(mServiceConnection);
		stopService(new Intent(this, BluetoothLeService.class));
		Log.e("AquariumLampActivity", "AquariumLampActivity onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the GATT connection through the service before the default handling
			// finishes the screen.
			if (MyApplication.mBluetoothLeService != null) {
				Log.e("TAG", "\u65ad\u5f00\u84dd\u7259");
				MyApplication.mBluetoothLeService.close();
			}
			onKeyDown = super.onKeyDown(keyCode, event);
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}

}
