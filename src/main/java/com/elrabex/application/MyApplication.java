/*
 * Holds app-wide state in static fields: the Bluetooth adapter, device, service and three GATT
 * characteristics, the connection flag, the red, blue and white levels (0 to 255) with their
 * on/off flags, and the sunrise/sunset schedule. onCreate opens the shared preferences and their
 * editor and starts a crash handler; both fields are null until it runs. setLightAndTime and
 * setLightColor unpack received bytes into these fields, and messageHint builds text or image
 * dialogs sized from the screen. Activities read and write the same statics directly, so a change
 * made in one place is seen everywhere, with no notification.
 */
package com.elrabex.application;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elrabex.aquariumlamp.R;
import com.elrabex.service.BluetoothLeService;

public class MyApplication extends Application{	      
	
	private static final String FILENAME = "myfilename";
	
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothDevice mBluetoothDevice = null;
	public static BluetoothLeService mBluetoothLeService = null; 

	/**
	 * Each stays null until assigned. AdjustLightActivity writes the three light levels to 2A6B
	 * and a fixed command to 2A6C, and checks the target for null before writing.
	 */
	public static BluetoothGattCharacteristic send_characteristic_2A6B, send_characteristic_2A6C, receive_characteristic_2A6D;
	
	public static SharedPreferences settings;
    public static SharedPreferences.Editor editor;
    
    public static boolean isConnBluetooth = false;//是否连接了蓝牙
    public static boolean isOnLight = false;//灯是否开着
    public static boolean isOnLight01 = false;//是否开第一排的LED（红）
    public static boolean isOnLight02 = false;//是否开第二排的LED（蓝）
    public static boolean isOnLight03 = false;//是否开第三排的LED（白）
    
    public static boolean isInConnection = false;//当前是否处于连接的界面
    
    /**
     * Start at the full level of 255; AdjustLightActivity maps each level to a 0-100 percent bar.
     */
    public static int count_white = 255;
    public static int count_red = 255;   
    public static int count_blue = 255;
    
    /**
     * Schedule defaults are sunrise at 6:00 and sunset at 17:00; setLightAndTime replaces them
     * all.
     */
    public static int isOpenSunset = 1;//是否开启日出日落【1 开启  0 关闭】
    public static int sunset_minute_temp = 0;//日落的时间
    public static int sunrise_hour_temp = 6;    
    public static int sunrise_minute_temp = 0;
    public static int sunset_hour_temp = 17;
	
	private byte[] temp = null;
		
	public byte[] getTemp() {
		return temp;
	}

	public void setTemp(byte[] temp) {
		this.temp = temp;
	}	

	
    @Override
	public void onCreate() {
		super.onCreate();
		settings = getSharedPreferences(FILENAME, Context.MODE_APPEND);
		editor = settings.edit();
		/**
         * 追踪异常
         */
        MyCrashHandler crashHandler = MyCrashHandler.instance();  
        crashHandler.init();
	}	
    
    /**
     * Expects at least 11 bytes: bytes 3 to 5 are red, blue and white, byte 6 is the
     * sunrise/sunset switch, and bytes 7 to 10 are the sunrise and sunset hours and minutes. Bytes
     * 0 to 2 are not read. Masking with 0xFF reads each byte as unsigned, so 0xC8 becomes 200, not
     * -56. A shorter array throws ArrayIndexOutOfBoundsException after the earlier fields have
     * already been written.
     */
    public static void setLightAndTime(byte[] value){
    	count_red = value[3] & 0xFF;
    	count_blue = value[4] & 0xFF;
    	count_white = value[5] & 0xFF;
    	isOpenSunset = value[6] & 0xFF;
    	sunrise_hour_temp = value[7] & 0xFF;
    	sunrise_minute_temp = value[8] & 0xFF;
    	sunset_hour_temp = value[9] & 0xFF;
    	sunset_minute_temp = value[10] & 0xFF;
    	// Every flag is recomputed from the levels, as in setLightColor.
    	if(count_red == 0x00)
    	{
    		isOnLight01 = false;
    	}
    	else
    	{
    		isOnLight01 = true;
    	}
    	if(count_blue == 0x00)
    	{
    		isOnLight02 = false;
    	}
    	else
    	{
    		isOnLight02 = true;
    	}
    	if(count_white == 0x00)
    	{
    		isOnLight03 = false;
    	}
    	else
    	{
    		isOnLight03 = true;
    	}
    	if(count_red == 0x00 && count_blue==0x00 && count_white == 0x00)
    	{
    		isOnLight = false;
    	}
    	else
    	{
    		isOnLight = true;
    	}
    }
    
    /**
     * 根据红、蓝、白三色亮度更新灯的状态
     */
    public static void setLightColor(byte[] value){
    	// Reads bytes 0 to 2 as unsigned red, blue and white. AdjustLightActivity passes the three
    	// bytes it has just sent, so 255, which is cast to the byte -1, comes back as 255. A level
    	// of 0 turns its row flag off, and isOnLight goes off only when all three levels are 0.
    	count_red = value[0] & 0xFF;
    	count_blue = value[1] & 0xFF;
    	count_white = value[2] & 0xFF;
    	if(count_red == 0x00)
    	{
    		isOnLight01 = false;
    	}
    	else
    	{
    		isOnLight01 = true;
    	}
    	if(count_blue == 0x00)
    	{
    		isOnLight02 = false;
    	}
    	else
    	{
    		isOnLight02 = true;
    	}
    	if(count_white == 0x00)
    	{
    		isOnLight03 = false;
    	}
    	else
    	{
    		isOnLight03 = true;
    	}
    	if(count_red == 0x00 && count_blue==0x00 && count_white == 0x00)
    	{
    		isOnLight = false;
    	}
    	else
    	{
    		isOnLight = true;
    	}
    }
    
    /**
	 * dialog提示！
	 * 
	 */
	public static void messageHint(Context context, String message) {
		// Text dialog: a fixed title resource sits above the given message. The dialog is
		// cancelable, so the back key closes it.
		Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
		view.setBackgroundResource(R.drawable.dialog_background);
		dialog.setContentView(view);
		((TextView)view.findViewById(R.id.dialog_point)).setText(context.getResources().getString(R.string.dialog_title));
		((TextView)view.findViewById(R.id.dialog_tv)).setText(message);
		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		// In landscape the height is the shorter side. The dialog is 80% of the shorter side,
		// divided first: 1079 / 10 * 8 = 856.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			lp.width = getScreenHeight(context) / 10 * 8;
		} else {
			lp.width = getScreenWidth(context) / 10 * 8;
		}
		mWindow.setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * dialog图片显示！
	 * 
	 */
	public static void messageHint(Context context, int resourceId) {
		// Image-only variant: both text views are hidden and the given drawable becomes the
		// background of dialog_img. The width follows the same 80% rule; for example, a portrait
		// width of 720 gives 576.
		Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
		dialog.setContentView(view);
		view.findViewById(R.id.dialog_point).setVisibility(View.GONE);
		view.findViewById(R.id.dialog_tv).setVisibility(View.GONE);
		view.findViewById(R.id.dialog_img).setVisibility(View.VISIBLE);
		view.findViewById(R.id.dialog_img).setBackgroundResource(resourceId);		
		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			lp.width = getScreenHeight(context) / 10 * 8;
		} else {
			lp.width = getScreenWidth(context) / 10 * 8;
		}
		mWindow.setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * 获得屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		// The context must be an Activity, or the cast throws ClassCastException. messageHint
		// passes its own context here, so it needs an Activity too.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 获得屏幕高度
	 */
	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		return dm.heightPixels;
	}

}
