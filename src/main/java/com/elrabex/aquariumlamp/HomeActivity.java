/*
 * Home screen that links to the timer, instant control, lighting and support screens, and owns the
 * app's Bluetooth session. init binds BluetoothLeService, publishes it through
 * MyApplication.mBluetoothLeService, and registers for the GATT connected and disconnected
 * broadcasts. A disconnect broadcast, or resuming while not connected, posts a Handler runnable
 * that keeps retrying the MAC stored under Current_Device_MAC through connectBluetooth. A
 * connected broadcast or onDestroy stops the loop. The isOpenBaseRunnable flag keeps the receiver
 * and onResume from starting a second chain of posts while one is alive.
 */
package com.elrabex.aquariumlamp;

import android.app.Activity;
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrabex.application.MyApplication;
import com.elrabex.service.BluetoothLeService;

/**
 * Serves as the click listener for every tile and hint icon wired in init; onClick tells them
 * apart by view id.
 */
public class HomeActivity extends Activity implements View.OnClickListener {

    private RelativeLayout rl_instant_controls,rl_timer,rl_customize,rl_support;
    /**
     * Connection icon: interpet while MyApplication.isConnBluetooth is true, interpet_off
     * otherwise. It is set in init and refreshed in onResume.
     */
    private ImageView iv_interpet;
    /**
     * True from the moment the reconnect runnable is posted or runs until a GATT connected
     * broadcast clears it. The disconnect handler and onResume check it before posting, so only
     * one chain of reconnect posts exists. onDestroy removes the callbacks without clearing it.
     */
    private boolean isOpenBaseRunnable=false;


   
	/*--------------------重连机制------------------------------------*/
    private Handler mReConnectHandler;
    private BluetoothAdapter mBluetoothAdapter;
    // 蓝牙连接服务
    private BluetoothLeService mBluetoothLeService;
    /**
     * Fills mBluetoothLeService and the shared MyApplication copy once the bind started in init
     * completes. If the service's initialize returns false the activity finishes, which leads to
     * onDestroy unbinding and stopping the service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            MyApplication.mBluetoothLeService = mBluetoothLeService;
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the local field is cleared. MyApplication.mBluetoothLeService keeps its
            // reference, and that shared copy is what onDestroy and connectBluetooth use.
            mBluetoothLeService = null;
        }
    };

    /**
     * 重连线程
     */
    private Runnable mReConnectRunnable;

    /**
     * Drives the reconnect loop from the service's broadcasts. Both actions are registered in
     * init, and the receiver is unregistered in onDestroy.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elrabex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) { // GATT_CONNECTED

                // Clearing isInConnection lets a later loop run try again after a future
                // disconnect. Removing the callbacks stops the loop, and clearing
                // isOpenBaseRunnable lets the next disconnect restart it.
                MyApplication.isInConnection=false;
                mReConnectHandler.removeCallbacks(mReConnectRunnable);
                isOpenBaseRunnable=false;

            } else if ("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) { // GATT_DISCONNECTED
                /**
                 * 执行断开处理
                 */
                if (!isOpenBaseRunnable){
                // The first disconnect broadcast starts the loop after 500 ms. Further disconnect
                // broadcasts while the loop is alive are ignored by the guard.
                mReConnectHandler.postDelayed(mReConnectRunnable, 500);
                isOpenBaseRunnable = true;}
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        init();

    }

    private void init(){

        iv_interpet=(ImageView)findViewById(R.id.iv_interpet);

        // Initial icon state comes from the shared flag. Later changes are picked up in onResume.
        if (MyApplication.isConnBluetooth){
            iv_interpet.setImageResource(R.drawable.interpet);
        }else {
            iv_interpet.setImageResource(R.drawable.interpet_off);
        }

        rl_instant_controls=(RelativeLayout)findViewById(R.id.rl_instant_controls);
        rl_timer=(RelativeLayout)findViewById(R.id.rl_timer);
        rl_customize=(RelativeLayout)findViewById(R.id.rl_customize);
        rl_support=(RelativeLayout)findViewById(R.id.rl_support);

        // The four hint icons and four tiles share this activity as listener.
        findViewById(R.id.iv_hint_0).setOnClickListener(this);
        findViewById(R.id.iv_hint_1).setOnClickListener(this);
        findViewById(R.id.iv_hint_2).setOnClickListener(this);
        findViewById(R.id.iv_hint_3).setOnClickListener(this);

        rl_instant_controls.setOnClickListener(this);
        rl_timer.setOnClickListener(this);
        rl_customize.setOnClickListener(this);
        rl_support.setOnClickListener(this);

		/*---------------重连机制------------------------------*/

        mReConnectHandler = new Handler();

        // Reconnect loop. Each run tries the stored device only when it is not connected, no
        // attempt is in progress, and the adapter is on. It then reschedules itself: every 500 ms
        // while the adapter is off, every 2000 ms otherwise. Only the removeCallbacks in the
        // GATT_CONNECTED branch and in onDestroy stop it.
        mReConnectRunnable = new Runnable() {
            @Override
            public void run() {

                // Marks the loop as running, so a resume or disconnect broadcast arriving while a
                // run is already scheduled does not start a second chain.
                isOpenBaseRunnable = true;
                if (!MyApplication.isConnBluetooth) {
                    if (!MyApplication.isInConnection){
                        if (MyApplication.mBluetoothAdapter
                                .isEnabled()) {
                            // When no MAC has been stored, the default "XXX" fails
                            // checkBluetoothAddress, so the run only reschedules itself and makes
                            // no connection attempt.
                            String device_MAC = MyApplication.settings.getString("Current_Device_MAC",
                                    "XXX");
                            Log.e("TAG", "------------------重连-----------device_MAC--------------"+device_MAC);
                            // 判断输入地址是否符合蓝牙地址
                            if (BluetoothAdapter.checkBluetoothAddress(device_MAC)) {
                                Log.e("TAG", "------------------重连-----------scanLeDevice--------------");
                                // connectBluetooth sets isInConnection, so later runs skip the
                                // attempt until the connected broadcast clears it.
                                connectBluetooth(device_MAC);
                            }
                        }
                    }
                }
                if (!MyApplication.mBluetoothAdapter.isEnabled()) {//蓝牙未开启
                    mReConnectHandler.postDelayed(mReConnectRunnable, 500);
                }else {//蓝牙已开启
                    Log.e("TAG", "------------------重连-------3------------------");
                    mReConnectHandler.postDelayed(mReConnectRunnable, 2000);
                }
            }
        };

        // BIND_AUTO_CREATE creates the service if needed. The service reference arrives later in
        // onServiceConnected, not during this call.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);

        // 添加广播接收器的过滤条件
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter
                .addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
        mIntentFilter
                .addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
        registerReceiver(mBroadcastReceiver,
                mIntentFilter);


    }
    /**
     * Starts a GATT connection to address. It first clears isConnBluetooth and sets
     * isInConnection, so the reconnect loop stops issuing attempts. It then closes the service's
     * current link, waits 500 ms on the calling thread, and looks up the device. It relies on
     * MyApplication.mBluetoothLeService having been set by onServiceConnected.
     */
    public void connectBluetooth(String address) {
        Log.e("TAG", "==============connectBluetooth2---------========"+address);
        MyApplication.isConnBluetooth= false;
        MyApplication.isInConnection =true;
        MyApplication.mBluetoothLeService.close();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        final BluetoothDevice device = MyApplication.mBluetoothAdapter
                .getRemoteDevice(address);


        // A null device clears isInConnection so the next loop run can try again.
        if (device == null) {
            MyApplication.isInConnection=false;
            return;
        }
        // commit writes the preference synchronously, so the reconnect loop reads this address on
        // its next run.
        MyApplication.editor.putString("Current_Device_MAC", device.getAddress()).commit();

        // autoConnect false requests a direct connection. Callbacks go to the service's
        // mGattCallback, and the returned BluetoothGatt is handed to the service through connect.
        BluetoothGatt mBluetoothGatt = device.connectGatt(HomeActivity.this,
                false, MyApplication.mBluetoothLeService.mGattCallback);
        MyApplication.mBluetoothLeService.connect(mBluetoothGatt);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the home menu resource; returning true lets it be shown.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connection state may have changed while another screen was in front, so the icon is
        // refreshed here as well as in init.
        if (MyApplication.isConnBluetooth){
            iv_interpet.setImageResource(R.drawable.interpet);
        }else {
            iv_interpet.setImageResource(R.drawable.interpet_off);
        }
        // Restarts the loop, with the same 500 ms delay as the disconnect handler, when not
        // connected and no loop is marked running.
        if (!MyApplication.isConnBluetooth && !isOpenBaseRunnable) {
            mReConnectHandler.postDelayed(mReConnectRunnable, 500);
            isOpenBaseRunnable = true;
        }
    }

    /**
     * Each entry opens its screen even when disconnected. hintIfNotConnected only shows a toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.rl_timer:
                hintIfNotConnected();
                Intent mTimeIntent = new Intent(this,SetTimerActivity.class);
                startActivity(mTimeIntent);
                break;

            case R.id.rl_instant_controls:
                hintIfNotConnected();
                Intent mControlsIntent=new Intent(this,InstantControlsActivity.class);
                startActivity(mControlsIntent);
                break;

            case R.id.iv_hint_0:
                MyApplication.messageHint(this, R.drawable.dialog_img_home_controls);
                break;

            case R.id.iv_hint_1:
                MyApplication.messageHint(this, R.drawable.dialog_img_home_timer);
                break;

            case R.id.rl_customize:
                hintIfNotConnected();
                Intent mCustIntent =new Intent(this,AdjustLightActivity.class);
                startActivity(mCustIntent);
                break;

            case R.id.iv_hint_2:
                MyApplication.messageHint(this, R.drawable.dialog_img_home_lighting);
                break;

            case R.id.rl_support:
                hintIfNotConnected();
                startActivity(new Intent(this, SupportActivity.class));
                break;

            case R.id.iv_hint_3:
                MyApplication.messageHint(this,R.drawable.dialog_img_home_support);
                break;
        }

    }

    /**
     * Only warns with a toast; the caller opens its screen regardless.
     */
    private void hintIfNotConnected(){
        if (!MyApplication.isConnBluetooth) {
            Toast.makeText(this,getResources().getString(R.string.timer_toast_hint_3),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closing the home screen ends the Bluetooth session for the whole app. The reconnect loop is
     * removed, the service link is closed, the connected flag cleared, and the service unbound and
     * stopped. The receiver registered in init is unregistered here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callbacks first keeps a pending run from calling connectBluetooth after the
        // service below is closed and stopped.
        mReConnectHandler.removeCallbacks(mReConnectRunnable);
        if (MyApplication.mBluetoothLeService != null){
            Log.e("TAG","断开蓝牙----------");
            MyApplication.mBluetoothLeService.close();
            MyApplication.isConnBluetooth = false;
        }
        MyApplication.isConnBluetooth = false;
        unregisterReceiver(mBroadcastReceiver);
        unbindService(mServiceConnection);
        Intent mBltService = new Intent(HomeActivity.this,BluetoothLeService.class);
        stopService(mBltService);
        Log.e("HomeActivity", "HomeActivity onDestroy()");
    }
}
