/*
 * Tab screen hosting AdjustLightActivity, SetTimerActivity and Scenesctivity under a custom tab
 * bar, plus a loop that reconnects to the saved device. initTab builds the tabs, creates the
 * Handler and Runnable, binds the BLE service and registers a receiver for the connected and
 * disconnected broadcasts. isOpenBaseRunnable records whether the loop is scheduled, so onResume
 * and the disconnected broadcast do not post it twice. Connection state is shared through
 * MyApplication static fields. onDestroy stops the loop, closes the GATT link and stops the
 * service.
 */
package com.elrabex.aquariumlamp;

import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrabex.application.MyApplication;
import com.elrabex.service.BluetoothLeService;

/**
 * Tab screen with home, timer and scenes tabs. It runs its own loop that reconnects to the last saved
 * device whenever the link drops.
 */
public class BaseMainActivity extends TabActivity implements View.OnClickListener {
	private TabHost mTabHost;
	private RelativeLayout rl_home, rl_timer, rl_scenesc;
	private ImageView iv_home, iv_timer, iv_scenesc;
	private TextView tv_home, tv_timer, tv_scenesc;

	private BluetoothLeService mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	private Runnable mBaseRunnable;
	private Handler mBaseHandler;
	/**
	 * True once the loop has been posted or has run; only the connected broadcast clears it, so it
	 * guards against duplicate posts.
	 */
	private boolean isOpenBaseRunnable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_main);
		initTab();
		setOnClickListener();
	}

	private void initTab() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		rl_home = (RelativeLayout) findViewById(R.id.rl_home);
		rl_timer = (RelativeLayout) findViewById(R.id.rl_timer);
		rl_scenesc = (RelativeLayout) findViewById(R.id.rl_scenesc);
		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_timer = (ImageView) findViewById(R.id.iv_timer);
		iv_scenesc = (ImageView) findViewById(R.id.iv_scenesc);
		tv_home = (TextView) findViewById(R.id.tv_home);
		tv_timer = (TextView) findViewById(R.id.tv_timer);
		tv_scenesc = (TextView) findViewById(R.id.tv_scenesc);
		// Tag and label are the same resource string, which onClick compares against the current
		// tag; the first tab added is the one shown at start.
		addTabSpec(getResources().getString(R.string.tv_home),
				getResources().getString(R.string.tv_home), R.drawable.home_red, new Intent(
						this, AdjustLightActivity.class));
		addTabSpec(getResources().getString(R.string.tv_timer),
				getResources().getString(R.string.tv_timer), R.drawable.timer_grey,
				new Intent(this, SetTimerActivity.class));
		addTabSpec(getResources().getString(R.string.tv_scenesc),
				getResources().getString(R.string.tv_scenesc), R.drawable.timer_grey,
				new Intent(this, Scenesctivity.class));

		mBaseHandler = new Handler();
		// Periodically tries to reconnect to the last used device
		mBaseRunnable = new Runnable() {
			@Override
			public void run() {
				// Set again at the start of every run so the flag stays true while the loop keeps
				// reposting itself.
				isOpenBaseRunnable = true;
				// Same guard as the loop on the startup screen: no attempt while connected, while
				// an attempt is in progress, or while the adapter is off.
				if (!MyApplication.isConnBluetooth &&
										!MyApplication.isInConnection
										&& MyApplication.mBluetoothAdapter.isEnabled()) {
									String device_MAC = MyApplication.settings.getString(
											"Current_Device_MAC", "XXX");
									Log.e("TAG", "------------------\u91cd\u8fde-----------device_MAC--------------" + device_MAC);
									// The "XXX" default fails this check, so no connect is tried
									// when no device has been saved.
									if (BluetoothAdapter
											.checkBluetoothAddress(device_MAC)) {
										Log.e("TAG", "------------------\u91cd\u8fde-----------scanLeDevice--------------");
										connectBluetooth(device_MAC);
									}
								}
				// Unlike the loop in AquariumLampActivity, this one always reschedules, even
				// without a valid saved address: every 500 ms while the adapter is off and every
				// 2000 ms while it is on. onPause does not remove it, so only the connected
				// broadcast and onDestroy stop it.
				if (!MyApplication.mBluetoothAdapter.isEnabled()) {
					mBaseHandler.postDelayed(mBaseRunnable, 500);
				}
				else{
					Log.e("TAG", "------------------\u91cd\u8fde-------3------------------");
					mBaseHandler.postDelayed(mBaseRunnable, 2000);
				}
			}
		};
		
		
		// The binding and the receiver registered here are undone in onDestroy; until
		// onServiceConnected runs, only MyApplication may hold a service.
		Intent gattServiceIntent = new Intent(BaseMainActivity.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// connectBluetooth reaches the service only through this static field; a failed
			// initialize closes the tab screen.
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
				// End the attempt and stop the loop; clearing the flag lets the next disconnect
				// restart it.
				MyApplication.isInConnection = false;
				mBaseHandler.removeCallbacks(mBaseRunnable);
				isOpenBaseRunnable = false;
			} else if ("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Example: after onResume posted the loop, a disconnect does nothing; after a
				// connect cleared the flag, a disconnect posts the loop at 500 ms.
				if (!isOpenBaseRunnable) {
					mBaseHandler.postDelayed(mBaseRunnable, 500);
					isOpenBaseRunnable = true;
				}
			} 
		}
	};

	
	/*********************************************************************************
	 * Connects to the Bluetooth device with the given address.
	 * 
	 * @param address
	 *            the address
	 */
	public void connectBluetooth(String address) {
		// Marks an attempt in progress, closes the previous GATT link, pauses 500 ms, saves the
		// address, then opens a direct GATT connection whose handle goes to the service.
		Log.e("TAG", "==============connectBluetooth2---------========" + address);
		MyApplication.isConnBluetooth = false;
		MyApplication.isInConnection = true;
		MyApplication.mBluetoothLeService.close();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothDevice device = MyApplication.mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			// With no device, clear the attempt flag so the next loop run may retry.
			MyApplication.isInConnection = false;
			return;
		} else {
			// Remember the MAC address of the device being connected
			MyApplication.editor.putString("Current_Device_MAC",
					device.getAddress()).commit();
			BluetoothGatt mBluetoothGatt = device.connectGatt(
					BaseMainActivity.this, false,
					MyApplication.mBluetoothLeService.mGattCallback);
			MyApplication.mBluetoothLeService.connect(mBluetoothGatt);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs only while disconnected and not yet scheduled, so returning to the screen never
		// adds a second copy of the loop.
		if (!MyApplication.isConnBluetooth && !isOpenBaseRunnable) {
			mBaseHandler.postDelayed(mBaseRunnable, 500);
			isOpenBaseRunnable = true;
		}
	}

	/**
	 * The tag identifies the tab for setCurrentTabByTag, and the intent's activity is shown as the
	 * tab's content.
	 */
	private void addTabSpec(String tag, String indicator, int icon, Intent intent) {
		TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(tag);
		mTabSpec.setIndicator(indicator, getResources().getDrawable(icon));
		mTabSpec.setContent(intent);
		mTabHost.addTab(mTabSpec);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base_main, menu);
		return true;
	}

	private void setOnClickListener() {
		rl_home.setOnClickListener(this);
		rl_timer.setOnClickListener(this);
		rl_scenesc.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each case switches only when the target tab is not already current; the chosen tab gets
		// its "on" icon and black_1 text, the others "off" icons and white text.
		switch (v.getId()) {
		case R.id.rl_home:
			if (!getResources().getString(R.string.tv_home)
					.equals(mTabHost.getCurrentTabTag())) {
				mTabHost.setCurrentTabByTag(getResources().getString(R.string.tv_home));
				setTabLabelAndIcon(R.drawable.home_on, R.drawable.timer_off,
						R.drawable.timer_off, R.color.black_1, R.color.white,
						R.color.white);
			}
			break;
		case R.id.rl_timer:
			if (!getResources().getString(R.string.tv_timer).equals(mTabHost.getCurrentTabTag())) {
				mTabHost.setCurrentTabByTag(getResources().getString(R.string.tv_timer));
				setTabLabelAndIcon(R.drawable.home_off, R.drawable.timer_on,
						R.drawable.timer_off, R.color.white, R.color.black_1,
						R.color.white);
			}
			break;
		case R.id.rl_scenesc:
			if (!getResources().getString(R.string.tv_scenesc).equals(
					mTabHost.getCurrentTabTag())) {
				mTabHost.setCurrentTabByTag(getResources().getString(R.string.tv_scenesc));
				setTabLabelAndIcon(R.drawable.home_off, R.drawable.timer_off,
						R.drawable.timer_on, R.color.white, R.color.white,
						R.color.black_1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The three icons come first, then the three colours, each in the order home, timer, scenes.
	 */
	private void setTabLabelAndIcon(int homeIcon, int timerIcon, int scenescIcon, int homeColor,
			int timerColor, int scenescColor) {
		iv_home.setBackground(getResources().getDrawable(homeIcon));
		iv_timer.setBackground(getResources().getDrawable(timerIcon));
		iv_scenesc.setBackground(getResources().getDrawable(scenescIcon));
		tv_home.setTextColor(getResources().getColor(homeColor));
		tv_timer.setTextColor(getResources().getColor(timerColor));
		tv_scenesc.setTextColor(getResources().getColor(scenescColor));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loop is removed before the link is closed so it cannot start a new connection
		// afterwards.
		mBaseHandler.removeCallbacks(mBaseRunnable);
		if (MyApplication.mBluetoothLeService != null) {
			Log.e("TAG", "\u65ad\u5f00\u84dd\u7259----------");
			MyApplication.mBluetoothLeService.close();
			MyApplication.isConnBluetooth = false;
		}
		// Cleared even when no service is set, so other screens read the link as down.
		MyApplication.isConnBluetooth = false;
		unregisterReceiver(mBroadcastReceiver);
		unbindService(mServiceConnection);
		// The receiver and binding from initTab are released before the service is stopped.
		stopService(new Intent(this, BluetoothLeService.class));
		Log.e("BaseMainActivity", "BaseMainActivity onDestroy()");
	}
	
}
