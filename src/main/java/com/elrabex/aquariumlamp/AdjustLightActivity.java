/*
 * Lets the user set the red, blue and white levels with three percent bars and sends them to the
 * lamp over Bluetooth LE. The levels start from MyApplication's statics and are synced back from
 * them on create, on resume and on each data-available broadcast. While a bar is held, a Runnable
 * sends the current three levels every 200 ms; releasing the bar stops the loop and sends the
 * final values once. The receiver registered in init swaps the connection icon and is unregistered
 * in onDestroy, which also stops the loop.
 */
package com.elrabex.aquariumlamp;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrabex.application.MyApplication;
import com.elrabex.view.NumberSeekBar;

public class AdjustLightActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	private ImageView iv_white_hint,iv_red_hint,iv_blue_hint,iv_interpet;
	private NumberSeekBar seekBar_white,seekBar_red,seekBar_blue;
	private TextView tv_white_value,tv_red_value,tv_blue_value;
	private Button btn_led_next,btn_led_back;
	/**
	 * Local levels from 0 to 255. The bars change them only on user moves, and
	 * setLEDDataSynchronization overwrites them from MyApplication.
	 */
	private int count_white = 0xff;
	private int count_red = 0xff;
	private int count_blue = 0xff;
	/**
	 * Delay in ms before the first send after a touch, and also between repeated sends.
	 */
	private static final int SENDLIGHTTIME = 200;
	private Handler mSendLightHandler;
	private Runnable mSendLightRunnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_adjust_light);
		Log.e("AdjustLightActivity", "AdjustLightActivity  onCreate");
		init();
		setOnClickListener();
	}	
	
	private void init(){
		iv_interpet = (ImageView) findViewById(R.id.iv_interpet);
		if(MyApplication.isConnBluetooth){
			iv_interpet.setImageResource(R.drawable.interpet);
		}else{
			iv_interpet.setImageResource(R.drawable.interpet_off);
		}
		iv_white_hint = (ImageView) findViewById(R.id.iv_white_hint);
		iv_red_hint = (ImageView) findViewById(R.id.iv_red_hint);
		iv_blue_hint = (ImageView) findViewById(R.id.iv_blue_hint);
		btn_led_next = (Button) findViewById(R.id.btn_led_next);
		btn_led_back = (Button) findViewById(R.id.btn_led_back);
		seekBar_white = (NumberSeekBar) findViewById(R.id.seekBar_white);
		seekBar_red = (NumberSeekBar) findViewById(R.id.seekBar_red);
		seekBar_blue = (NumberSeekBar) findViewById(R.id.seekBar_blue);
		seekBar_white.setOnSeekBarChangeListener(this);
		seekBar_red.setOnSeekBarChangeListener(this);
		seekBar_blue.setOnSeekBarChangeListener(this);
		// Each bar is made full width and as tall as the popwindow_bg1 image, measured in pixels
		// of the decoded bitmap.
		Bitmap mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.popwindow_bg1);//获得资源图片
		int mImgHei = mBitmap.getHeight();
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mImgHei);
		seekBar_white.setLayoutParams(params1);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mImgHei);
		seekBar_red.setLayoutParams(params2);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mImgHei);
		seekBar_blue.setLayoutParams(params3);		
		tv_white_value = (TextView) findViewById(R.id.tv_white_value);
		tv_red_value = (TextView) findViewById(R.id.tv_red_value);
		tv_blue_value = (TextView) findViewById(R.id.tv_blue_value);
		setLEDDataSynchronization();
		
		// Created on the UI thread during onCreate, so its runs are posted to the main looper and
		// can touch views and fields without locking.
		mSendLightHandler = new Handler();
		mSendLightRunnable = new Runnable() {			
			@Override
			public void run() {
				MyApplication.count_red = count_red;
				MyApplication.count_blue = count_blue;
				MyApplication.count_white = count_white;
				sendAdjustLightingCommand(count_red, count_blue, count_white);				
				// Reposts itself, so the loop runs until removeCallbacks is called in
				// onStopTrackingTouch or onDestroy. While disconnected, each pass still copies the
				// levels to MyApplication but sends nothing.
				mSendLightHandler.postDelayed(mSendLightRunnable, SENDLIGHTTIME);
			}
		};
		
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
		mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE");
		// Paired with unregisterReceiver in onDestroy; because init runs once per onCreate,
		// registration and unregistration stay balanced.
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setLEDDataSynchronization();
		// After 50 ms, writes a fixed six-byte command to 2A6C without response, but only when the
		// service, that characteristic and the connection flag are all present. Otherwise nothing
		// is written, and there is no retry.
		new Handler().postDelayed(new Runnable() {			
			@Override
			public void run() {
				if(MyApplication.mBluetoothLeService!=null && MyApplication.send_characteristic_2A6C != null && MyApplication.isConnBluetooth)
				{
					byte[] code = {(byte)0xF1,(byte) 0x03, (byte)0x01 ,(byte)0x01,(byte)0x05,(byte)0x55};
					MyApplication.send_characteristic_2A6C.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					MyApplication.send_characteristic_2A6C.setValue(code);
					MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6C);
				}
			}
		},50);		
	}
	
	private void setOnClickListener(){
		iv_white_hint.setOnClickListener(this);
		iv_red_hint.setOnClickListener(this);
		iv_blue_hint.setOnClickListener(this);
		btn_led_next.setOnClickListener(this);
		btn_led_back.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_white_hint:
			MyApplication.messageHint(this, R.drawable.dialog_img_lighting_white);
			break;
		case R.id.iv_red_hint:
			MyApplication.messageHint(this, R.drawable.dialog_img_lighting_red);
			break;
		case R.id.iv_blue_hint:
			MyApplication.messageHint(this, R.drawable.dialog_img_lighting_blue);
			break;
		case R.id.btn_led_next:
			// SetTimerActivity opens on top while this screen stays in the back stack, and it
			// resyncs in onResume on return.
			startActivity(new Intent(this,SetTimerActivity.class));
			break;
		case R.id.btn_led_back:
			finish();	
			break;
		}
	}
	
	public void sendAdjustLightingCommand(int temp_red,int temp_blue,int temp_white)
	{
		if(MyApplication.mBluetoothLeService!=null && MyApplication.send_characteristic_2A6B != null && MyApplication.isConnBluetooth)
		{
			// Each level is cast to a signed byte (255 becomes -1), and the lamp receives three
			// bytes in red, blue, white order. setLightColor then decodes the same bytes, so the
			// shared flags follow only what was actually sent.
			byte[] code = {(byte)temp_red,(byte)temp_blue,(byte)temp_white};
			MyApplication.send_characteristic_2A6B.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			MyApplication.send_characteristic_2A6B.setValue(code);
			MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6B);
			MyApplication.setLightColor(code);
		}
	}
	
	/**
	 * 数据同步
	 */
	public void setLEDDataSynchronization(){
		count_red = MyApplication.count_red;
		count_blue = MyApplication.count_blue;
		count_white = MyApplication.count_white;	
		// Only isOnLight is refreshed here; the three row flags keep whatever setLightColor or
		// setLightAndTime last set.
		if(count_white==0x00 && count_red==0x00 && count_blue==0x00)
		{
			MyApplication.isOnLight = false;
		}
		else
		{
			MyApplication.isOnLight = true;
		}
		// 0-255 to percent, truncated: 128 gives 50 and 255 gives 100. The levels themselves
		// stay as synced, since onProgressChanged rewrites them only for a user's move.
		int n = (int)(count_red*1.0/255*1.0*100);
		seekBar_red.setProgress(n);
		tv_red_value.setText(n+"%");
		n = (int)(count_blue*1.0/255*1.0*100);
		seekBar_blue.setProgress(n);
		tv_blue_value.setText(n+"%");
		n = (int)(count_white*1.0/255*1.0*100);
		seekBar_white.setProgress(n);
		tv_white_value.setText(n+"%");		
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
				// Re-reads MyApplication's levels, so the bars show whatever the statics hold when
				// the broadcast arrives, and any unsent local moves are overwritten.
				setLEDDataSynchronization();
			}
		}
	};
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only a user's move rewrites the counts; setProgress from a sync must keep them exact.
		if(!fromUser)
		{
			return;
		}
		switch(seekBar.getId()){
		case R.id.seekBar_white:
			// Integer maths with the multiply first: 50% gives 12750/100 = 127, and 100% gives
			// 255. A synced 128 shown as 50% therefore becomes 127 only if the user moves the bar.
			count_white = progress*255/100;
			tv_white_value.setText(progress+"%");
			break;
		case R.id.seekBar_red:
			count_red = progress*255/100;
			tv_red_value.setText(progress+"%");
			break;
		case R.id.seekBar_blue:
			count_blue = progress*255/100;
			tv_blue_value.setText(progress+"%");
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(mSendLightHandler != null)
		{
			// The first send comes 200 ms after the touch. A tap released sooner removes it before
			// it runs, leaving only the send in onStopTrackingTouch.
			mSendLightHandler.postDelayed(mSendLightRunnable, SENDLIGHTTIME);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(mSendLightHandler != null)
		{
			mSendLightHandler.removeCallbacks(mSendLightRunnable);
		}
		// Stored even when the send below is skipped, so the next sync shows the user's last
		// values.
		MyApplication.count_red = count_red;
		MyApplication.count_blue = count_blue;
		MyApplication.count_white = count_white;
		sendAdjustLightingCommand(count_red, count_blue, count_white);	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mSendLightHandler != null)
		{
			// Stops the loop if the activity ends while a bar is still held, so no further runs
			// follow.
			mSendLightHandler.removeCallbacks(mSendLightRunnable);
		}		
		unregisterReceiver(mBroadcastReceiver);
	}
	
}
