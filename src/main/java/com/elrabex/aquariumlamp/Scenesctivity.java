/*
 * Shows the Bluetooth connection icon, setting it from MyApplication.isConnBluetooth at creation
 * and then switching it on the service's connected and disconnected broadcasts.
 */
package com.elrabex.aquariumlamp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import com.elrabex.application.MyApplication;

public class Scenesctivity extends Activity {

	private static final String TAG = "Scenesctivity";
	private ImageView iv_interpet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenesctivity);
		init();
	}

	private void init() {
		iv_interpet = (ImageView) findViewById(R.id.iv_interpet);
		// Initial icon comes from the shared flag; later changes arrive only through the receiver.
		if (MyApplication.isConnBluetooth) {
			iv_interpet.setImageResource(R.drawable.interpet);
		} else {
			iv_interpet.setImageResource(R.drawable.interpet_off);
		}
		// 添加广播接收器的过滤条件
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE");
		// Registered in onCreate and unregistered in onDestroy, so the receiver also runs while
		// the screen is paused.
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// onReceive runs on the main thread here, so the icon is set directly.
			if ("com.elrabex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
				iv_interpet.setImageResource(R.drawable.interpet);
			}else if ("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				iv_interpet.setImageResource(R.drawable.interpet_off);
			}else if ("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					
					}
				});
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the scenesctivity menu resource; returning true lets it be shown.
		getMenuInflater().inflate(R.menu.scenesctivity, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
}
