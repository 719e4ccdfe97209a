/*
 * Runs the Bluetooth Low Energy link to the lamp and turns its frames into app broadcasts.
 * initialize() must run first, because it builds the UUIDs, the adapter and the handler that
 * scanLeDevice and the connect timeout use. The gatt given to connect() drives mGattCallback
 * through a fixed chain. A connection starts service discovery under a 10-second timeout,
 * discovery stores the send and receive characteristics in MyApplication and enables
 * notifications, and a successful descriptor write marks the lamp connected and sends the current
 * time. Incoming frames are checked by calibrationData and dispatched on their type byte, and some
 * replies trigger the next request.
 */
package com.elrabex.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.SetTimerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	public BluetoothGatt mBluetoothGatt;
	public static final String ACTION_GATT_CONNECTED = "com.elrabex.bluetooth.ACTION_GATT_CONNECTED";				//	连接成功
	public static final String ACTION_GATT_DISCONNECTED = "com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED";			//	连接断开
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.elrabex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String DESCRIPTOR_WRITE_SUCCESS = "com.elrabex.bluetooth.DESCRIPTOR_WRITE_SUCCESS";
	public static final String ACTION_DATA_AVAILABLE = "com.elrabex.bluetooth.ACTION_DATA_AVAILABLE";				//	同步灯光和时间的数据
	public static final String ACTION_DATA_SAVE = "com.elrabex.bluetooth.ACTION_DATA_SAVE";							//	保存数据
	public static final String EXTRA_DATA = "com.elrabex.bluetooth.EXTRA_DATA";
	/**
	 * initialize() parses these strings into the UUID fields below, which stay null until it runs.
	 */
	public static final String SEND_CHARACTERISTIC_2A6B = "00002A6B-0000-1000-8000-00805f9b34fb";
	public static final String SEND_CHARACTERISTIC_2A6C = "00002A6C-0000-1000-8000-00805f9b34fb";
	public static final String RECEIVE_CHARACTERISTIC_2A6D = "00002A6D-0000-1000-8000-00805f9b34fb";
	public static final String DESCRIPTOR_2902 = "00002902-0000-1000-8000-00805f9b34fb";
	public static final String BLUETOOTH_SERVICE_1950 = "00001950-0000-1000-8000-00805f9b34fb";
	
	public static UUID SERVICE_UUID;
	public static UUID SEND_2A6B_UUID;
	public static UUID SEND_2A6C_UUID;
	public static UUID RECEIVE_2A6D_UUID;
	public static UUID DESCRIPTOR_UUID;
	
	BluetoothGattCharacteristic gattCharacter = null;
	BluetoothGattService gattService = null;
	
	private Handler mHandler;
	private Runnable mRunnable;
	public static boolean DescriptorIndexFlag = true;
	public MyApplication myApplication;
	
	/**
	 * Shared by the handlers for the 0x03 and 0x05 replies; each use sets the action and
	 * overwrites the "data" extra before sending.
	 */
	final Intent intent = new Intent();
	
	/**
	 * 广播出去
	 */
	private void broadcastUpdate(final String action) 
	{
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	/**
	 * 广播出去获取到的蓝牙设备 rssi
	 */
	private void broadcastUpdateRssi(final String action, int rssi) 
	{
		final Intent intent = new Intent(action);
		// Sent under the literal action "ACTION_GET_RSSI" from onReadRemoteRssi, not under one of
		// the constants above.
		intent.putExtra("rssi", rssi);
		sendBroadcast(intent);
	}
	/**
	 * 广播出去的
	 */
	private void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic) 
	{
		// Only frames from the receive characteristic are parsed; the comparison needs
		// RECEIVE_2A6D_UUID, which initialize() sets.
		if (RECEIVE_2A6D_UUID.compareTo(characteristic.getUuid()) == 0) 
		{
			byte [] dataArray = characteristic.getValue();
			// Frames that fail the framing or checksum check are dropped without a broadcast. Byte
			// 1 selects the reply type and byte 3 holds the first payload byte.
			if(calibrationData(dataArray))
			{
				// Reply to the time frame sent from onDescriptorWrite; byte 3 reports the outcome,
				// and either way the next request is sent.
				if (dataArray[1] == 0x00) 
				{
					
					if(dataArray[3] == 0x01)
					{
						Log.e("BluetoothLeService", " -------------------同步系统时间成功"); 
					}else if(dataArray[3] == 0x00){
						
						Log.e("BluetoothLeService", " -------------------同步系统时间失败"); 
					}
					// Same framing as getCurrentTime: header -15, type 0x03, length 1, payload 1,
					// checksum 3+1+1 = 5, end 0x55. The lamp's type 0x03 reply is handled two
					// branches below.
					byte [] bytes={-15,0x03,0x01,0x01,0x05,0x55};
					MyApplication.send_characteristic_2A6C.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					MyApplication.send_characteristic_2A6C.setValue(bytes);
					MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6C);
				}else if(dataArray[1] == 0x02){
					
					SetTimerActivity.instance.toast(dataArray[3]);
				}else if(dataArray[1] == 0x03){
					Log.e("TAG", "同步灯的颜色及日出日落数据成功");
					// Stores the frame through MyApplication, then broadcasts it under the
					// caller's action with the whole frame in the "data" extra.
					MyApplication.setLightAndTime(dataArray);
					intent.putExtra("data", dataArray);
					intent.setAction(action);
					sendBroadcast(intent);
				}else if(dataArray[1] == 0x05){//保存数据
					Log.e("TAG", "保存数据成功");
					intent.putExtra("data", dataArray);
					intent.setAction(ACTION_DATA_SAVE);
					sendBroadcast(intent);
				}
			}
		}
	}
	
	/**
	 * A valid frame has byte 0 equal to -85, byte 2 a length n, n payload bytes from index 3, a
	 * checksum at index n+3 and 85 at index n+4; the array must be at least 6 long and longer than
	 * n+4. Example: {-85, 3, 1, 1, 5, 85} gives len 4 and sum 3+1+1 = 5, which matches byte 4, so
	 * it passes.
	 */
	public boolean calibrationData(byte[] dataArray)
	{
		int CalibrationValue = 0;
		int len;
		
		if ((dataArray == null) || (dataArray.length < 6) || (dataArray[0] != -85)){
		    return false;
		}
		
		// A negative length byte makes len less than 3 and rejects the frame; the second test
		// keeps the checksum and end-byte reads inside the array.
		len = dataArray[2] + 3; 
		
		if ((len < 3) || (len + 1 >= dataArray.length)){
		    return false;
		}
		 
		if (dataArray[len + 1] != 85){
		    return false;
		}
		
		for (int i = 1; i < len; i++) 
		{  
		    // Bytes add as signed values, but the 0xFF mask gives the same low 8 bits as an
		    // unsigned sum: 0xC8 and 0x64 add to -56 + 100 = 44, equal to (200 + 100) & 0xFF.
		    CalibrationValue += dataArray[i];  
		}  
		CalibrationValue = CalibrationValue & 0xFF;  
		
		if ((dataArray[len] & 0xFF) == CalibrationValue) 
		{  
		    return true;
		}else{  
		    return false;  
		}  
		
	}
	
	/**
	 * Builds an 11-byte frame: header 0xF1, type 0x00, length 6, then two-digit year, month, day,
	 * hour, minute and second, a checksum and end byte 0x55. Each field is at most 99, so the cast
	 * to byte keeps it intact.
	 */
	public byte[] getCurrentTime()
	{
		SimpleDateFormat mSimpleDateFormat=new SimpleDateFormat("yy-MM-dd-HH-mm-ss");//设置日期格式
        Date mDate=new Date(System.currentTimeMillis());//获取当前时间
        String str=mSimpleDateFormat.format(mDate);//格式化当前时间
        String[] timers = str.split("-");
        byte[] bytes = new byte[timers.length + 5];
        bytes[0] = (byte)0xF1;
        bytes[1] = 0x00;
        bytes[2] = 6; //数据长度
        int len = timers.length;
        for (int i = 0; i < len; i++) {
			bytes[i+3] = (byte)Integer.parseInt(timers[i]);
		}
        bytes[len+3] = 0x00;  //校验和为 bytes[1]～bytes[len+2] 的累加和
        for (int i = 1; i < len+3; i++) {
			// The sum accumulates in a byte and wraps at 256, matching the mask in
			// calibrationData; for example, fields summing to 289 store 33.
			bytes[len+3] += bytes[i];
		}
        bytes[len+4] = 0x55;
        
        
		return bytes;
	}
	
	/**
	 * Returned from onBind so that bound clients can get this service instance and call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder 
	{
		public BluetoothLeService getService()
		{
			return BluetoothLeService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		return super.onUnbind(intent);
	}
	
	/**
	 * Must run before scanLeDevice, which uses mHandler and mBluetoothAdapter, and before any
	 * frame parsing, which uses the UUID fields. It returns false when no manager or adapter is
	 * available, and the UUIDs are set even then.
	 */
	public boolean initialize() //初始化相关uuid 和mBlutoothManager等数据
	{
		SERVICE_UUID = UUID.fromString(BLUETOOTH_SERVICE_1950);
    	SEND_2A6B_UUID = UUID.fromString(SEND_CHARACTERISTIC_2A6B);
    	SEND_2A6C_UUID = UUID.fromString(SEND_CHARACTERISTIC_2A6C);
    	RECEIVE_2A6D_UUID = UUID.fromString(RECEIVE_CHARACTERISTIC_2A6D);
    	DESCRIPTOR_UUID = UUID.fromString(DESCRIPTOR_2902);
		
		
		if(myApplication == null)
		{
			myApplication = (MyApplication)getApplication();
		}
		if (mBluetoothManager == null) 
		{
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) 
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		MyApplication.mBluetoothAdapter = mBluetoothAdapter;
		
		//设置超时判断
		mHandler = new Handler();
		// Posted when a link comes up and cancelled by a successful onServicesDiscovered; if it
		// runs, only isInConnection is cleared and the gatt stays open.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				Log.e("TAG", "进入mRunnable");
				//超时后仍未发现服务，重置连接中状态
				MyApplication.isInConnection = false;
			}
		};
		
		return true;
	}

	/**
	 * Only stores the gatt and starts no connection itself; the later read, write and disconnect
	 * calls act on whatever gatt was passed.
	 */
	public boolean connect(BluetoothGatt gatt) 
	{
		mBluetoothGatt = gatt;
		Log.e(TAG, "连接中...");
		return true;
	}

	/**
	 * Requests a disconnect only; close() releases the gatt later, when mGattCallback sees the
	 * disconnected state.
	 */
	public void disconnect() 
	{
		if (mBluetoothAdapter == null) 
		{
			Log.e(TAG, "BluetoothAdapter没有初始化");
			return;
		}
		if(mBluetoothGatt != null)
		{
			Log.e(TAG, "进入断开蓝牙 disconnect");
			mBluetoothGatt.disconnect();
		}
		
	}
	
	public String getDeviceAddress()
	{
		return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice().getAddress();
	}
	
	/**
	 * Clears the connected flag even when no gatt is held, and drops the reference so the read and
	 * write methods and getDeviceAddress treat the link as gone.
	 */
	public void close() 
	{
		MyApplication.isConnBluetooth = false;
		if (mBluetoothGatt != null) 
		{
			Log.e("TAG", "mBluetoothGatt.close()");
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		
	}

	public BluetoothGattCharacteristic getWriteGattCharacteristic(UUID uuid) 
	{
		
		// Looks up any characteristic of the lamp's service by UUID; onServicesDiscovered also
		// uses it for the receive characteristic.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID).getCharacteristic(uuid);
		
	}
	public BluetoothGattCharacteristic getReadGattCharacteristic()
	{
		return mBluetoothGatt == null ? null : null;
	}
	
	public BluetoothGattDescriptor getDescriptor(BluetoothGattCharacteristic mBluetoothGattCharacteristic)
	{
		// The lookup is fixed to the receive characteristic's DESCRIPTOR_UUID descriptor, whatever
		// characteristic is passed in.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID).getCharacteristic(RECEIVE_2A6D_UUID).getDescriptor(DESCRIPTOR_UUID);
	}

	/**
	 * Enables local delivery of notifications, then writes ENABLE_NOTIFICATION_VALUE so the lamp
	 * starts sending them; enable affects only the local call. The result says whether the
	 * descriptor write was started, and onDescriptorWrite continues the connection sequence.
	 */
	public boolean  setCharacteristicNotification(BluetoothGattCharacteristic mBluetoothGattCharacteristic,boolean enable)
	{
		boolean  is = false;
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) 
		{
			Log.e(TAG, "BluetoothAdapter not initializedvvvvvvvvvv");
			return is;
		}
		Log.e(TAG, "开始写入Descriptor");
		mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, enable);
		BluetoothGattDescriptor descriptor = getDescriptor(mBluetoothGattCharacteristic);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		is=mBluetoothGatt.writeDescriptor(descriptor);
		return is;
	}


	public void readCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) 
		{
			Log.e(TAG, "READ==BluetoothAdapter not initializedaaaaaaaaaaa");
			return;
		}
		Log.e("TAG", "获得READ");
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	
	public void writeCharacteristic(BluetoothGattCharacteristic mBluetoothGattCharacteristic) 
	{
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) 
		{
			Log.e("TAG",mBluetoothAdapter+"断开"+mBluetoothGatt);
			return;
		}
		Log.e(TAG, "BluetoothAdapter 写入特征值");        
		mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);
		
	}
	
	public boolean writeDescriptor(BluetoothGattDescriptor mBluetoothGattDescriptor)
	{
		boolean is = false;
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) 
		{
			return is;
		}
		Log.e(TAG, "写入writeDescriptor");   
		is = mBluetoothGatt.writeDescriptor(mBluetoothGattDescriptor);
		return is;
	}

	public void readRemoteRssi() 
	{
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) 
		{
			Log.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readRemoteRssi();
	}

	/**
	 * 扫描
	 * @param enable true 开始扫描，false 停止扫描
	 */
	public void scanLeDevice(boolean enable,final LeScanCallback leScanCallback) 
	{
		// Scans only for devices advertising SERVICE_UUID. Starting a scan posts a 12-second
		// timeout that clears isInConnection and stops the scan with the same callback; stopping
		// the scan with that callback removes its timeout.
		 final Runnable runnable = new Runnable() 
		 {
			@Override
			public void run() 
			{
				MyApplication.isInConnection = false;
				//超时后停止扫描
				scanLeDevice(false,leScanCallback);
			}
		};
		
		if (enable) {
			Log.e("TAG", "开始扫描");
			//设置扫描超时
			mHandler.postAtTime(runnable, leScanCallback, SystemClock.uptimeMillis() + 12000);//12秒。
			mBluetoothAdapter.startLeScan(new UUID[]{SERVICE_UUID},leScanCallback );
		} else {
			Log.e("TAG", "停止扫描");
			if(runnable != null){
                mHandler.removeCallbacksAndMessages(leScanCallback);
            }
			mBluetoothAdapter.stopLeScan(leScanCallback);	
		}
		
	}

	private final IBinder mBinder = new LocalBinder();
	public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
	{
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			Log.e(TAG,newState+"getAddress()="+ gatt.getDevice().getAddress());
			 
			 
			
			// Connecting and disconnecting states are ignored.
			if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				//连接上之后，让它 发现服务。
				Log.e("TAG", "已连接");
				// If services are not found within 10 seconds, mRunnable clears isInConnection; a
				// successful onServicesDiscovered cancels it.
				Log.e("TAG", "发现服务是否开始="+gatt.discoverServices());
				//10000ms 内未发现服务则超时
				mHandler.postDelayed(mRunnable, 10000);
			}else{
				// Releases the gatt through close(), clears both connection flags and broadcasts
				// the disconnect, which SupportActivity uses to switch its icon.
				if(newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					Log.e("TAG", "断开断开");
					close();
					MyApplication.isInConnection = false;
					broadcastUpdate(ACTION_GATT_DISCONNECTED);
					
					MyApplication.isConnBluetooth = false;
				}
			}
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
			Log.e(TAG, "onServicesDiscovered received: " + status);
            // A failed discovery has no service to look up; its timeout stays and ends the attempt.
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
            	//找到服务，取消超时检测
            	mHandler.removeCallbacks(mRunnable);
            	// Stored in MyApplication, where the frame handlers in this class read them back;
            	// the lookups use the gatt set by connect().
            	MyApplication.send_characteristic_2A6B =getWriteGattCharacteristic(SEND_2A6B_UUID);
            	MyApplication.send_characteristic_2A6C =getWriteGattCharacteristic(SEND_2A6C_UUID);
            	MyApplication.receive_characteristic_2A6D =getWriteGattCharacteristic(RECEIVE_2A6D_UUID);
            	Log.e("TAG", "发现服务");
            	// The link counts as connected only after onDescriptorWrite reports success for
            	// this write.
            	setCharacteristicNotification(MyApplication.receive_characteristic_2A6D,true);//开启接收特征的通知
            }
		}

		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status)
		{
			Log.e("TAG", "--------onCharacteristicWrite success----- status:"+status);
		}

		
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) 
		{
			Log.e("TAG", "onDescriptorWrite status= "+status);
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.e("TAG", "发现描述符");
				// The flag and the saved "Current_Device_MAC" address are set before the
				// broadcast, so receivers already see the connected state.
				MyApplication.mBluetoothDevice = gatt.getDevice();
				MyApplication.isConnBluetooth = true;
				MyApplication.editor.putString("Current_Device_MAC", MyApplication.mBluetoothDevice.getAddress()).commit();
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Sends the current time first; the lamp's type 0x00 reply in broadcastUpdate then
				// triggers the light-and-time request.
				if(MyApplication.isConnBluetooth && MyApplication.send_characteristic_2A6C != null && MyApplication.mBluetoothLeService != null )
				{
					byte[] bytes = getCurrentTime();
					MyApplication.send_characteristic_2A6C.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					MyApplication.send_characteristic_2A6C.setValue(bytes);
					MyApplication.mBluetoothLeService.writeCharacteristic(MyApplication.send_characteristic_2A6C);
				}
				
			}
			
		}

		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) 
		{
			Log.e("TAG", "onCharacteristicChanged");
			// Every notification goes through the frame parser, which broadcasts only for the
			// recognised reply types 0x03 and 0x05.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdateRssi("ACTION_GET_RSSI",rssi);
			}
		}
	};

}
