/*
 * Offers three lighting presets as radio buttons, plus a save button, and talks to the lamp over
 * Bluetooth LE. Checking a preset while connected sends a one-byte code and writes the matching
 * colour and sunrise/sunset values into shared MyApplication state. When device data arrives, the
 * receiver maps that shared state back onto the radio group. Save sends a fixed frame, and the
 * reply broadcast goes to toast, which closes the screen on success.
 */
package com.elrabex.aquariumlamp;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elrabex.application.MyApplication;

public class StandardActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
	 * newer instance is not wiped.
	 */
	public static StandardActivity instance = null;
	private RadioButton btn_standard_a, btn_standard_b, btn_standard_c;
	private RadioGroup rg_standard;
	private Button btn_standard_back, btn_standard_save;
	private ImageView iv_interpet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示程序的标题栏，必须放在setContentView前
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_standard);
		instance = this;
		init();
	}

	private void init() {
		iv_interpet = (ImageView) findViewById(R.id.iv_interpet);
		if (MyApplication.isConnBluetooth) {
			iv_interpet.setImageResource(R.drawable.interpet);
		} else {
			iv_interpet.setImageResource(R.drawable.interpet_off);
		}
		btn_standard_a = (RadioButton) findViewById(R.id.btn_standard_a);
		btn_standard_b = (RadioButton) findViewById(R.id.btn_standard_b);
		btn_standard_c = (RadioButton) findViewById(R.id.btn_standard_c);
		rg_standard = (RadioGroup) findViewById(R.id.rg_standard);
		btn_standard_back = (Button) findViewById(R.id.btn_standard_back);
		btn_standard_save = (Button) findViewById(R.id.btn_standard_save);
		// Attached here; the receiver and the offline branch of onCheckedChanged detach it and
		// reattach it around their own changes to the selection.
		rg_standard.setOnCheckedChangeListener(this);
		btn_standard_back.setOnClickListener(this);
		btn_standard_save.setOnClickListener(this);

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_DATA_SAVE");
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.standard, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_standard_back:
			finish();
			break;
		case R.id.btn_standard_save:
			// Checked here for the hint; sendSaveCommand also checks the service and
			// characteristic and silently sends nothing if either is missing.
			if (MyApplication.isConnBluetooth) {
				sendSaveCommand();
			} else {
				Toast.makeText(StandardActivity.this, getResources().getString(R.string.timer_toast_hint_3), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.elrabex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
				iv_interpet.setImageResource(R.drawable.interpet);
			} else if ("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
				iv_interpet.setImageResource(R.drawable.interpet_off);
			} else if ("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
				// Recognises a preset from the stored state. These values must stay equal to those
				// passed to setLightAndTimeState in onCheckedChanged; any other state clears the
				// selection. The listener is off meanwhile, so a report sends no preset.
				rg_standard.setOnCheckedChangeListener(null);
				if (MyApplication.count_red == 255 && MyApplication.count_blue == 255 && MyApplication.count_white == 255
						&& MyApplication.sunrise_minute_temp == 0 && MyApplication.sunset_minute_temp == 0) {
					if (MyApplication.sunrise_hour_temp == 9 && MyApplication.sunset_hour_temp == 19) {
						btn_standard_a.setChecked(true);
					} else if (MyApplication.sunrise_hour_temp == 11 && MyApplication.sunset_hour_temp == 21) {
						btn_standard_b.setChecked(true);
					} else if (MyApplication.sunrise_hour_temp == 9 && MyApplication.sunset_hour_temp == 21) {
						btn_standard_c.setChecked(true);
					} else {
						rg_standard.clearCheck();
					}
				} else {
					rg_standard.clearCheck();
				}
				rg_standard.setOnCheckedChangeListener(StandardActivity.this);

			} else if ("com.elrabex.bluetooth.ACTION_DATA_SAVE".equals(action)) {
				byte[] value = intent.getByteArrayExtra("data");
				// Byte 3 is sign-extended to int; only 0 and 1 produce a hint in toast.
				toast(value[3]);
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * 设置光和时间状态
	 */
	public static void setLightAndTimeState(int sunrise_hour, int sunset_hour) {
		// 控制混光
		MyApplication.count_red = 255;
		MyApplication.count_blue = 255;
		MyApplication.count_white = 255;
		// Every preset sets isOpenSunset to 1 and both minutes to 0, and the receiver's preset
		// check relies on those zero minutes.
		MyApplication.isOpenSunset = 1;
		// 日出时间
		MyApplication.sunrise_hour_temp = sunrise_hour;
		MyApplication.sunrise_minute_temp = 0;
		// 日落时间
		MyApplication.sunset_hour_temp = sunset_hour;
		MyApplication.sunset_minute_temp = 0;
	}

	/** 发送基本控制指令 */
	public void sendStandardCommand(int code) {
		if (MyApplication.mBluetoothLeService != null && MyApplication.send_characteristic_2A6B != null && MyApplication.isConnBluetooth) {
			// Only the low 8 bits of code are sent, as a single byte without the header, checksum
			// and end byte that sendSaveCommand uses.
			byte[] txValue = { (byte) code };
			// isOnLight is set before the write, and the write's result is not checked.
			MyApplication.isOnLight = true;
			MyApplication.send_characteristic_2A6B.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			MyApplication.send_characteristic_2A6B.setValue(txValue);
			MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6B);
		}
	}

	/** 发送保存指令 */
	public void sendSaveCommand() {
		if (MyApplication.mBluetoothLeService != null && MyApplication.send_characteristic_2A6B != null && MyApplication.isConnBluetooth) {
			// Byte 4 equals the sum of bytes 1 to 3 (5+1+0 = 6), following the same checksum rule
			// as the timer frame in SetTimerActivity.
			byte[] txValue = new byte[6];
			txValue[0] = (byte) 0xf1;
			txValue[1] = 0x05;
			txValue[2] = 0x01;
			txValue[3] = 0x00;
			txValue[4] = 0x06;
			txValue[5] = (byte) 0x55;
			MyApplication.isOnLight = true;
			MyApplication.send_characteristic_2A6B.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			MyApplication.send_characteristic_2A6B.setValue(txValue);
			MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6B);
		}
	}

	public void toast(final int status) {
		runOnUiThread(new Runnable() {
			public void run() {
				// status 1 shows the success hint and then finishes, 0 shows the failure hint, and
				// any other value shows nothing.
				if (1 == status) {
					Toast.makeText(StandardActivity.instance, getResources().getString(R.string.standard_toast_hint_2),
							Toast.LENGTH_SHORT).show();
					StandardActivity.this.finish();
				} else if (0 == status) {
					Toast.makeText(StandardActivity.instance, getResources().getString(R.string.standard_toast_hint_1),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the connection flag gates sending here; sendStandardCommand checks it again
		// together with the service and characteristic.
		if (MyApplication.isConnBluetooth) {
			switch (checkedId) {
			case R.id.btn_standard_a:
				// Sends the code first, then updates shared state. When offline, neither happens;
				// a hint is shown and the check is cleared.
				sendStandardCommand(10);
				setLightAndTimeState(9, 19);
				break;
			case R.id.btn_standard_b:
				sendStandardCommand(11);
				setLightAndTimeState(11, 21);
				break;
			case R.id.btn_standard_c:
				sendStandardCommand(12);
				setLightAndTimeState(9, 21);
				break;
			// Reached with -1 when the group is cleared while this listener is attached; nothing
			// is sent.
			default:
				break;
			}
		} else {
			Toast.makeText(StandardActivity.this, getResources().getString(R.string.timer_toast_hint_3), Toast.LENGTH_SHORT)
					.show();
			// Nothing was applied, so no preset stays checked.
			group.setOnCheckedChangeListener(null);
			group.clearCheck();
			group.setOnCheckedChangeListener(this);
		}

	}

}
