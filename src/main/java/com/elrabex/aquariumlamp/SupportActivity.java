/*
 * Shows a support screen whose tiles and buttons open web pages, with a lamp icon that follows the
 * Bluetooth link. init() sets the icon from MyApplication.isConnBluetooth at creation time. It
 * then registers mBroadcastReceiver so later connect and disconnect broadcasts from
 * BluetoothLeService swap the image, and onDestroy unregisters that same receiver. onClick maps
 * each view id to a fixed address and passes it to startToUri, which asks the system to view it.
 */
package com.elrabex.aquariumlamp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.elrabex.application.MyApplication;
import com.elrabex.service.BluetoothLeService;

public class SupportActivity extends Activity implements View.OnClickListener{
	private ImageView iv_interpet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_support);
		Log.e("SupportActivity", "SupportActivity  onCreate");
		init();
	}
	
	private void init(){
		iv_interpet = (ImageView)findViewById(R.id.iv_interpet);
		// The flag gives only the state at the moment the screen opens; changes after that arrive
		// through the receiver registered below.
		if(MyApplication.isConnBluetooth){
			iv_interpet.setImageResource(R.drawable.interpet);
    	}else{
    		
    		iv_interpet.setImageResource(R.drawable.interpet_off);
		}
		// Every view wired here routes to onClick on this activity, so a new tile needs both a
		// line here and a case in onClick.
		findViewById(R.id.support_btn_back).setOnClickListener(this);
		findViewById(R.id.support_btn_care).setOnClickListener(this);
		findViewById(R.id.support_img_1).setOnClickListener(this);
		findViewById(R.id.support_img_2).setOnClickListener(this);
		findViewById(R.id.support_img_3).setOnClickListener(this);
		findViewById(R.id.support_img_4).setOnClickListener(this);
		findViewById(R.id.support_img_5).setOnClickListener(this);
		findViewById(R.id.support_img_6).setOnClickListener(this);
		findViewById(R.id.support_img_7).setOnClickListener(this);
		findViewById(R.id.support_img_8).setOnClickListener(this);
		
		// Data-available broadcasts are received but change nothing; only the two connection
		// actions alter the icon.
		IntentFilter mIntentFilter =  new IntentFilter();
		mIntentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		mIntentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		mIntentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}
	
	/**
	 * Created as a field initializer, so it already exists when init() registers it during
	 * onCreate, and onDestroy unregisters the same instance.
	 */
	BroadcastReceiver mBroadcastReceiver =	new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();  
	        if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) { 
	        	iv_interpet.setImageResource(R.drawable.interpet);
	        }else if(BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)){ 
	        	iv_interpet.setImageResource(R.drawable.interpet_off);
	        }else if(BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)){ 
	        	
	        }
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init(); without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.support_btn_back:	finish();
			break;
		case R.id.support_img_1:	startToUri("https://www.youtube.com/watch?v=W03vtsH_YLs");
			break;
		case R.id.support_img_2:	startToUri("https://www.youtube.com/watch?v=bw_ojrn1_J0");
			break;
		case R.id.support_img_3:	startToUri("https://www.youtube.com/watch?v=DgPTUAzfMSg");
			break;
		case R.id.support_img_4:	startToUri("https://www.youtube.com/watch?v=wvENdEYLA-M");
			break;
		case R.id.support_img_5:	startToUri("https://www.youtube.com/watch?v=m8w865qTM84");
			break;
		case R.id.support_img_6:	startToUri("http://helpdesk.example/problem/vendor/hair-algae");
			break;
		case R.id.support_img_7:	startToUri("http://helpdesk.example/problem/vendor/plant-problems");
			break;
		case R.id.support_img_8:	startToUri("https://youtu.be/Hx6syaMjjP0");
			break;
		case R.id.support_btn_care:	startToUri("http://shop.example/contact-us");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds an ACTION_VIEW intent for the parsed address and lets the system choose an installed
	 * app that handles that URI scheme.
	 */
	public void startToUri(String url) {
		Uri uri = Uri.parse(url);  
		Intent it = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(it); 
	}
}
