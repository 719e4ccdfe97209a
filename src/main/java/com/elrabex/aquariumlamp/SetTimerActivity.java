/*
 * Lets the user pick sunrise and sunset times on four wheels and sends them to the lamp over
 * Bluetooth LE. The wheels start from the shared MyApplication timer values, and each wheel's
 * select listener copies its pick into a pending my_* field. The set button checks those pending
 * values and writes a 10-byte frame. A broadcast receiver tracks the connection state, resyncs the
 * wheels when device data arrives and reacts to the save reply. toast(1) is what copies the
 * pending values back into the shared state.
 */
package com.elrabex.aquariumlamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrabex.application.MyApplication;
import com.elrabex.wheel.NumericWheelAdapter1;
import com.elrabex.wheel.ScreenInfo;
import com.elrabex.wheel.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class SetTimerActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "SetTimerActivity";

	private WheelView wv_sunrise_hour;// 日出-时
	private WheelView wv_sunrise_minute;// 日出-分
	private WheelView wv_sunset_hour;// 日落-时
	private WheelView wv_sunset_minute;// 日落-分
	private Button btn_set;
	private Button btn_time_back;
	/**
	 * Set in onCreate and used by toast as the Toast context; this class never clears it, so it
	 * keeps the last created instance.
	 */
	public static SetTimerActivity instance = null;
	/**
	 * Written by the set button's label check.
	 */
	boolean isOpenSunriseSunset = false;
	/**
	 * Pending times that the set button sends; they can differ from the shared MyApplication
	 * values until toast(1) copies them over.
	 */
	private int my_sunrise_hour, my_sunrise_minute;
	private int my_sunset_hour, my_sunset_minute;
	private ImageView iv_interpet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_timer);

		Log.e(TAG, TAG + "  onCreate");
		// Published so that toast has a context for its Toast.
		instance = this;
		init();
		initWheelView();
		// Must run after initWheelView because it moves the wheels, which must already be looked
		// up; it also seeds the pending my_* values.
		setTimerDataSynchronization();
	}

	private void init() {
		btn_set = (Button) findViewById(R.id.btn_set);
		btn_set.setOnClickListener(this);
		btn_time_back = (Button) findViewById(R.id.btn_time_back);
		btn_time_back.setOnClickListener(this);
		findViewById(R.id.iv_sunrise_hint).setOnClickListener(this);
		findViewById(R.id.iv_sunset_hint).setOnClickListener(this);
		findViewById(R.id.iv_moon_hint).setOnClickListener(this);
		findViewById(R.id.iv_set_hint).setOnClickListener(this);
		iv_interpet = (ImageView) findViewById(R.id.iv_interpet);

		// Picks the initial connection icon; later changes come from the receiver registered
		// below.
		if (MyApplication.isConnBluetooth) {
			iv_interpet.setImageResource(R.drawable.interpet);
		} else {
			iv_interpet.setImageResource(R.drawable.interpet_off);
		}
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_DATA_SAVE");
		// Paired with unregisterReceiver in onDestroy; StandardActivity registers the same four
		// actions.
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	private void initWheelView() {
		wv_sunrise_hour = (WheelView) findViewById(R.id.wv_sunrise_hour);
		// The adapter starts at 0, so an item index equals the hour and the shared value is used
		// directly as the index.
		wv_sunrise_hour.setAdapter(new NumericWheelAdapter1(0, 23));
		wv_sunrise_hour.setCyclic(true);
		wv_sunrise_hour.setCurrentItem(MyApplication.sunrise_hour_temp);
		wv_sunrise_hour.setVisibleItems(5);

		wv_sunrise_minute = (WheelView) findViewById(R.id.wv_sunrise_minute);
		wv_sunrise_minute.setAdapter(new NumericWheelAdapter1(0, 59));
		wv_sunrise_minute.setCyclic(true);
		wv_sunrise_minute.setCurrentItem(MyApplication.sunrise_minute_temp);
		wv_sunrise_minute.setVisibleItems(5);

		wv_sunset_hour = (WheelView) findViewById(R.id.wv_sunset_hour);
		wv_sunset_hour.setAdapter(new NumericWheelAdapter1(0, 23));
		wv_sunset_hour.setCyclic(true);
		wv_sunset_hour.setCurrentItem(MyApplication.sunset_hour_temp);
		wv_sunset_hour.setVisibleItems(5);

		wv_sunset_minute = (WheelView) findViewById(R.id.wv_sunset_minute);
		wv_sunset_minute.setAdapter(new NumericWheelAdapter1(0, 59));
		wv_sunset_minute.setCyclic(true);
		wv_sunset_minute.setCurrentItem(MyApplication.sunset_minute_temp);
		wv_sunset_minute.setVisibleItems(5);

		ScreenInfo screenInfo = new ScreenInfo(this);
		int screenheight = screenInfo.getHeight();
		// Text size is 2.3% of the screen height, so a 1920-pixel screen gives (int)(1920 × 0.023)
		// = 44.
		int size = (int) (screenheight * 0.01 * 2.3);
		wv_sunrise_hour.TEXT_SIZE = size;
		wv_sunrise_minute.TEXT_SIZE = size;
		wv_sunset_hour.TEXT_SIZE = size;
		wv_sunset_minute.TEXT_SIZE = size;
		// Apart from onResume and setTimerDataSynchronization, these listeners are the only writers
		// of the pending my_* values.
		wv_sunrise_hour.setOnSelectListener(new WheelView.onSelectListener() {

			@Override
			public void onSelect(int number) {
				my_sunrise_hour = number;
			}
		});
		wv_sunrise_minute.setOnSelectListener(new WheelView.onSelectListener() {

			@Override
			public void onSelect(int number) {
				my_sunrise_minute = number;
			}
		});
		wv_sunset_hour.setOnSelectListener(new WheelView.onSelectListener() {

			@Override
			public void onSelect(int number) {
				my_sunset_hour = number;
			}
		});
		wv_sunset_minute.setOnSelectListener(new WheelView.onSelectListener() {

			@Override
			public void onSelect(int number) {
				my_sunset_minute = number;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.set_timer, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the shared values on every resume, so wheel moves that were not sent are dropped
		// and the pending fields match the wheels again.
		wv_sunrise_hour.setCurrentItem(MyApplication.sunrise_hour_temp);
		wv_sunrise_minute.setCurrentItem(MyApplication.sunrise_minute_temp);
		wv_sunset_hour.setCurrentItem(MyApplication.sunset_hour_temp);
		wv_sunset_minute.setCurrentItem(MyApplication.sunset_minute_temp);

		my_sunrise_hour = MyApplication.sunrise_hour_temp;
		my_sunrise_minute = MyApplication.sunrise_minute_temp;
		my_sunset_hour = MyApplication.sunset_hour_temp;
		my_sunset_minute = MyApplication.sunset_minute_temp;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Returns true when time1 is at least 30 minutes after time2 on the same day. Both strings are
	 * parsed as HH:mm, which also accepts unpadded parts such as 9:5. For 19:0 against 9:0 the
	 * difference is 36000 s, so the result is true; 9:20 against 9:0 gives 1200 s and false. A
	 * time1 before time2 gives a negative difference and false, so the span cannot wrap past
	 * midnight.
	 */
	private boolean isDateCompare(String time1, String time2) {
		SimpleDateFormat sd = new SimpleDateFormat("HH:mm");
		Date d1 = new Date();
		Date d2 = new Date();
		try {
			d1 = sd.parse(time1);
			d2 = sd.parse(time2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long diff = (d1.getTime() - d2.getTime()) / 1000;
		Log.e("info", "time=" + diff + "s");
		// Exactly 1800 s, which is 30 minutes, passes.
		return diff >= (30 * 60);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_time_back:
			finish();
			break;
		case R.id.iv_sunrise_hint:
			MyApplication.messageHint(SetTimerActivity.this, R.drawable.dialog_img_timer_sunrise);
			break;
		case R.id.iv_sunset_hint:
			MyApplication.messageHint(SetTimerActivity.this, R.drawable.dialog_img_timer_sunset);
			break;
		case R.id.iv_moon_hint:
			MyApplication.messageHint(SetTimerActivity.this, R.drawable.dialog_img_timer_moon);
			break;
		case R.id.btn_set:
			// 比较日出日落时间是否在30分钟以上
			String sunrise = my_sunrise_hour + ":" + my_sunrise_minute;
			String sunset = my_sunset_hour + ":" + my_sunset_minute;
			Log.e(TAG, "日出时间=" + sunrise + "-->" + "日落时间=" + sunset);
			// Sunset is the first argument, so sunset must come at least 30 minutes after sunrise.
			boolean isTime = isDateCompare(sunset, sunrise);
			Log.e(TAG, "isDateCompare=" + isTime);
			if (!isTime) {
				Toast.makeText(SetTimerActivity.this,
						getResources().getString(R.string.timer_toast_hint_7), Toast.LENGTH_SHORT).show();
				// Rejected input sends nothing and leaves the button untouched.
				return;
			} else {
				Log.e(TAG, "日出时间=" + MyApplication.sunrise_hour_temp + ":" + MyApplication.sunrise_minute_temp);
				Log.e(TAG, "日落时间=" + MyApplication.sunset_hour_temp + ":" + MyApplication.sunset_minute_temp);
				// The branch depends on whether the button's label equals the btn_set string; only
				// its background and isOpenSunriseSunset change here, not the label.
				if (btn_set.getText().toString().equals(getResources().getString(R.string.btn_set))) {
					isOpenSunriseSunset = false;
					btn_set.setBackgroundResource(R.drawable.btn_cancel);
				} else {
					isOpenSunriseSunset = true;
					btn_set.setBackgroundResource(R.drawable.btn_save);
				}

				if (MyApplication.isConnBluetooth) {
					// Frame layout: fixed bytes 0 to 3, the four times in bytes 4 to 7, a checksum
					// in byte 8 and a fixed last byte. Each time fits in one byte because the
					// wheels stay within 0 to 59.
					byte[] txValue = new byte[10];
					txValue[0] = (byte) 0xf1;
					txValue[1] = 0x02;
					txValue[2] = 0x05;
					txValue[3] = 0x01;
					txValue[4] = (byte) my_sunrise_hour;
					txValue[5] = (byte) my_sunrise_minute;
					txValue[6] = (byte) my_sunset_hour;
					txValue[7] = (byte) my_sunset_minute;
					txValue[8] = 0x00;
					// The checksum is the byte-wrapped sum of bytes 1 to 7 and leaves out header
					// byte 0. For 9:00 to 19:00 it is 2+5+1+9+0+19+0 = 36 (0x24).
					for (int i = 1; i < 8; i++) {
						txValue[8] += txValue[i];
					}
					txValue[9] = (byte) 0x55;

					// Without the 2A6C characteristic the write is skipped and no message is
					// shown.
					if (MyApplication.send_characteristic_2A6C != null) {
						Log.e(TAG, "设置日出日落时间");
						MyApplication.send_characteristic_2A6C.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						MyApplication.send_characteristic_2A6C.setValue(txValue);
						MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6C);
					}
				} else {
					Toast.makeText(SetTimerActivity.this,
							getResources().getString(R.string.timer_toast_hint_3), Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		case R.id.iv_set_hint:
			MyApplication.messageHint(SetTimerActivity.this, R.drawable.dialog_img_timer_save);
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
				runOnUiThread(new Runnable() {
					public void run() {
						// Posted to the UI thread; it overwrites any wheel choice that was not
						// sent with the current shared values.
						setTimerDataSynchronization();
					}
				});

			} else if ("com.elrabex.bluetooth.ACTION_DATA_SAVE".equals(action)) {
				byte[] tempData = intent.getByteArrayExtra("data");
				// Byte 3 of the reply decides the outcome: 0x01 shows the success hint and closes
				// the screen, and any other value shows the other hint and keeps the screen open.
				if (tempData[3] == 0x01) {
					Toast.makeText(SetTimerActivity.this, getResources().getString(R.string.standard_toast_hint_2),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(SetTimerActivity.this, getResources().getString(R.string.standard_toast_hint_1),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	};

	/**
	 * status 1 copies the pending times into the shared MyApplication values and shows one hint, 0
	 * shows another, and any other value does nothing. The work is posted to the UI thread, so
	 * callers on other threads can use it.
	 */
	public void toast(final int status) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (1 == status) {
					MyApplication.sunrise_hour_temp = my_sunrise_hour;
					MyApplication.sunrise_minute_temp = my_sunrise_minute;
					MyApplication.sunset_hour_temp = my_sunset_hour;
					MyApplication.sunset_minute_temp = my_sunset_minute;
					Toast.makeText(SetTimerActivity.instance, getResources().getString(R.string.timer_toast_hint_6),
							Toast.LENGTH_SHORT).show();
				} else if (0 == status) {
					Toast.makeText(SetTimerActivity.instance, getResources().getString(R.string.timer_toast_hint_5),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** 发送保存指令 */
	public void sendSaveCommand() {
		// All three conditions must hold; otherwise nothing is sent and no flag changes.
		if (MyApplication.mBluetoothLeService != null && MyApplication.send_characteristic_2A6B != null && MyApplication.isConnBluetooth) {
			// Same frame shape as the timer frame: byte 4 is 5+1+0 = 6, the sum of bytes 1 to 3.
			// It goes to the 2A6B characteristic rather than 2A6C.
			byte[] txValue = { (byte) 0xf1, 0x05, 0x01, 0x00, 0x06, (byte) 0x55 };
			// isOnLight is set before the write, whatever the write's outcome.
			MyApplication.isOnLight = true;
			MyApplication.send_characteristic_2A6B.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			MyApplication.send_characteristic_2A6B.setValue(txValue);
			MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6B);
		}
	}

	/** 数据同步 */
	public void setTimerDataSynchronization() {
		wv_sunrise_hour.setCurrentItem(MyApplication.sunrise_hour_temp);
		wv_sunrise_minute.setCurrentItem(MyApplication.sunrise_minute_temp);
		wv_sunset_hour.setCurrentItem(MyApplication.sunset_hour_temp);
		wv_sunset_minute.setCurrentItem(MyApplication.sunset_minute_temp);
		// The pending values follow the wheels, so set sends what is shown.
		my_sunrise_hour = MyApplication.sunrise_hour_temp;
		my_sunrise_minute = MyApplication.sunrise_minute_temp;
		my_sunset_hour = MyApplication.sunset_hour_temp;
		my_sunset_minute = MyApplication.sunset_minute_temp;
	}
}
