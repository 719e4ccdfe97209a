/*
 * Screen with a master switch and three channel switches, red, blue and white, for the lamp. The
 * on/off state of each lives in MyApplication's static isOnLight flags, so it persists between
 * visits, and init and onResume paint the buttons from those flags. Each press writes a frame to
 * MyApplication.send_characteristic_2A6C through the shared BluetoothLeService and toggles the
 * matching flag. It then keeps master and channels consistent: a master change pushes every
 * channel to the same state, and a channel change recomputes the master as "any channel on".
 * Connection broadcasts only update the icon.
 */
package com.elrabex.aquariumlamp;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrabex.application.MyApplication;

/**
 * Listens for its own switch buttons, back button and hint icons.
 */
public class InstantControlsActivity extends Activity implements View.OnClickListener {

    private ImageView iv_interpet;
    /**
     * Backgrounds mirror the shared flags as btn_on or btn_off: master follows isOnLight, red
     * isOnLight01, blue isOnLight02 and white isOnLight03.
     */
    private Button control_btn_master_remote,control_btn_white,control_btn_red,control_btn_blue;



    /**
     * Keeps the connection icon in step with the service's broadcasts. It is registered in init
     * and unregistered in onDestroy.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elrabex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) //GATT_CONNECTED
            {
                // onReceive runs on the main thread for this registration, so the icon can be set
                // directly.
                iv_interpet.setImageResource(R.drawable.interpet);

            } else if ("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) { //GATT_DISCONNECTED
                iv_interpet.setImageResource(R.drawable.interpet_off);

            } else if ("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) { //DATA_AVAILABLE

            }
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_instant_controls);

        Log.e("InstantControlsActivity","InstantControlsActivity  onCreate");

        init();
    }
    private void init(){
        iv_interpet=(ImageView)findViewById(R.id.iv_interpet);
        // Initial icon comes from the shared flag; afterwards only the receiver changes it.
        if (MyApplication.isConnBluetooth){
            iv_interpet.setImageResource(R.drawable.interpet);
        }else {
            iv_interpet.setImageResource(R.drawable.interpet_off);
        }

        control_btn_master_remote=(Button)findViewById(R.id.control_btn_master_remote);
        control_btn_white=(Button) findViewById(R.id.control_btn_white);
        control_btn_red=(Button)findViewById(R.id.control_btn_red);
        control_btn_blue=(Button)findViewById(R.id.control_btn_blue);

        // Buttons are painted from the flags, so they show the state this app last sent rather
        // than anything read back from the lamp.
        if (MyApplication.isOnLight){
            control_btn_master_remote.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_master_remote.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight01){
            control_btn_red.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_red.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight02){
            control_btn_blue.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_blue.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight03){
            control_btn_white.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_white.setBackgroundResource(R.drawable.btn_off);
        }

        control_btn_master_remote.setOnClickListener(this);
        control_btn_white.setOnClickListener(this);
        control_btn_red.setOnClickListener(this);
        control_btn_blue.setOnClickListener(this);

        findViewById(R.id.control_btn_back).setOnClickListener(this);
        findViewById(R.id.control_iv_master_remote_hint).setOnClickListener(this);
        findViewById(R.id.control_iv_white_hint).setOnClickListener(this);
        findViewById(R.id.control_iv_red_hint).setOnClickListener(this);
        findViewById(R.id.control_iv_blue_hint).setOnClickListener(this);
        // Registered from onCreate, so the receiver stays active while the screen is paused, until
        // onDestroy.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter .addAction("com.elrabex.bluetooth.ACTION_GATT_CONNECTED");
        mIntentFilter.addAction("com.elrabex.bluetooth.ACTION_GATT_DISCONNECTED");
        mIntentFilter. addAction("com.elrabex.bluetooth.ACTION_DATA_AVAILABLE");
        registerReceiver(mBroadcastReceiver,mIntentFilter);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Repainted on each resume so the buttons reflect the current values of the static flags.
        if (MyApplication.isOnLight){
            control_btn_master_remote.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_master_remote.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight01){
            control_btn_red.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_red.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight02){
            control_btn_blue.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_blue.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight03){
            control_btn_white.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_white.setBackgroundResource(R.drawable.btn_off);
        }
        //---------发送蓝牙命令0xF1 0x03 0x01 按键码 校验码 0x55----------
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs 50 ms after resume. It sends the fixed frame only when the service, the
                // write characteristic and the connected flag are all present; otherwise nothing
                // is sent and nothing retries.
                if (MyApplication.mBluetoothLeService != null
                        && MyApplication.send_characteristic_2A6C != null
                        && MyApplication.isConnBluetooth) {
                    // The 0x05 before the trailing 0x55 equals the sum of the bytes between 0xF1
                    // and it (0x03+0x01+0x01), so changing any of them means changing it too.
                    byte[] tx = { (byte) 0xF1, (byte) 0x03, (byte) 0x01,
                            (byte) 0x01,(byte) 0x05,(byte) 0x55};
                    // No-response write type: the lamp is not asked to acknowledge the frame.
                    MyApplication.send_characteristic_2A6C
                            .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    MyApplication.send_characteristic_2A6C.setValue(tx);
                    MyApplication.mBluetoothLeService
                            .writeCharacteristic(MyApplication.send_characteristic_2A6C);
                }
            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver in init.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        // Back finishes the screen. Each hint icon passes its own drawable to
        // MyApplication.messageHint. Each switch shows the not-connected toast if needed and then
        // calls its send method.
        switch (v.getId()){
            case R.id.control_btn_back:
                finish();
                break;

            case R.id.control_iv_master_remote_hint:
                MyApplication.messageHint(this, R.drawable.dialog_img_controls_master);
                break;

            case R.id.control_btn_master_remote:
                hintIfNotConnected();
                sendONOrOFFCommand();
                break;

            case R.id.control_iv_white_hint:
                MyApplication.messageHint(this, R.drawable.dialog_img_controls_white);
                break;

            // The white button drives channel command 03, red drives 01 and blue drives 02.
            case R.id.control_btn_white:
                hintIfNotConnected();
                sendONOrOFFCommand03();
                break;

            case R.id.control_iv_red_hint:
                MyApplication.messageHint(this, R.drawable.dialog_img_controls_red);
                break;

            case R.id.control_btn_red:
                hintIfNotConnected();
                sendONOrOFFCommand01();
                break;

            case R.id.control_iv_blue_hint:
                MyApplication.messageHint(this, R.drawable.dialog_img_controls_blue);
                break;

            case R.id.control_btn_blue:
                hintIfNotConnected();
                sendONOrOFFCommand02();
                break;

        }
    }

    /**
     * Only shows a toast. The send method called next does its own connection check and changes
     * nothing when disconnected.
     */
    private void hintIfNotConnected(){
        if (!MyApplication.isConnBluetooth) {
            Toast.makeText(this,getResources().getString(R.string.timer_toast_hint_3),Toast.LENGTH_SHORT).show();
        }
    }

    //---------------------------------------------------------
    public void sendONOrOFFCommand() {

        // Toggles the master. Byte 3 comes from isOnLight before it flips: 0x00 when off, so the
        // lamp turns on, and 0x01 when on. Example: with isOnLight false the frame is F1 06 01 00
        // 07 55, setONorOFF then turns all three channels on, and isOnLight becomes true.
        if (MyApplication.mBluetoothLeService != null
                && MyApplication.send_characteristic_2A6C != null
                && MyApplication.isConnBluetooth) {

            byte[] tx = new byte[6];
            tx[0] = (byte) 0xF1;
            tx[1] = (byte) 0x06;
            tx[2] = (byte) 0x01;
            if (!MyApplication.isOnLight) {// 灯的状态是熄灭的，接下来要发送打开灯光命令
                tx[3] = (byte) 0x00;
                // Byte 4 equals the sum of bytes 1 to 3 (0x06+0x01+0x00 = 0x07; with 0x01 it is
                // 0x08), so it must follow any change to them.
                tx[4] = (byte) 0x07;
                control_btn_master_remote.setBackgroundResource(R.drawable.btn_on);
            } else {// 灯的状态是开启的，接下来要发送关闭灯光命令
                tx[3] = (byte) 0x01;
                tx[4] = (byte) 0x08;
                control_btn_master_remote.setBackgroundResource(R.drawable.btn_off);
            }

            tx[5] = (byte) 0x55;
            MyApplication.send_characteristic_2A6C
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            MyApplication.send_characteristic_2A6C.setValue(tx);
            MyApplication.mBluetoothLeService
                    .writeCharacteristic(MyApplication.send_characteristic_2A6C);
            // setONorOFF must run before the flip below, because it reads the old isOnLight to
            // decide the new channel state.
            setONorOFF();
            MyApplication.isOnLight = !MyApplication.isOnLight;
        }
    }

    /**
     * Sets all three channel flags to the opposite of isOnLight and repaints their buttons. It
     * expects isOnLight to still hold the value from before the master toggle; called after the
     * flip, it would set the channels against the master.
     */
    public void setONorOFF() {
        if (MyApplication.isOnLight) {// 总开关由开变关，各路全关
            MyApplication.isOnLight01 = false;
            MyApplication.isOnLight02 = false;
            MyApplication.isOnLight03 = false;

        } else {// 总开关由关变开，各路全开
            MyApplication.isOnLight01 = true;
            MyApplication.isOnLight02 = true;
            MyApplication.isOnLight03 = true;
        }

        // Repainted from the flags just set, so red, blue and white all show the new master state.
        if (MyApplication.isOnLight01) {
            control_btn_red.setBackgroundResource(R.drawable.btn_on);
        } else {
            control_btn_red.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight02) {
            control_btn_blue.setBackgroundResource(R.drawable.btn_on);
        } else {
            control_btn_blue.setBackgroundResource(R.drawable.btn_off);
        }
        if (MyApplication.isOnLight03) {
            control_btn_white.setBackgroundResource(R.drawable.btn_on);
        } else {
            control_btn_white.setBackgroundResource(R.drawable.btn_off);
        }
    }
    /**
     * Toggles the red channel with a seven-byte frame whose byte 3 is 0x01. Byte 4 is 0x00 to turn
     * on or 0x01 to turn off, chosen from the flag before it flips. Byte 5 is the sum of bytes 1
     * to 4, e.g. 0x04+0x02+0x01+0x00 = 0x07. Nothing is sent or changed when not connected.
     */
    public void sendONOrOFFCommand01() {

        if (MyApplication.mBluetoothLeService != null
                && MyApplication.send_characteristic_2A6C != null
                && MyApplication.isConnBluetooth) {

            byte[] tx = new byte[7];
            tx[0] = (byte) 0xF1;
            tx[1] = (byte) 0x04;
            tx[2] = (byte) 0x02;
            tx[3] = (byte) 0x01;
            if (!MyApplication.isOnLight01) {// 灯的状态是熄灭的，接下来要发送打开灯光命令
                tx[4] = (byte) 0x00;
                tx[5] = (byte) 0x07;
                control_btn_red.setBackgroundResource(R.drawable.btn_on);
            } else {// 灯的状态是开启的，接下来要发送关闭灯光命令
                tx[4] = (byte) 0x01;
                tx[5] = (byte) 0x08;
                control_btn_red.setBackgroundResource(R.drawable.btn_off);
            }

            tx[6] = (byte) 0x55;
            MyApplication.send_characteristic_2A6C
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            MyApplication.send_characteristic_2A6C.setValue(tx);
            MyApplication.mBluetoothLeService
                    .writeCharacteristic(MyApplication.send_characteristic_2A6C);

            // The channel flag is flipped before setMasterONorOFF, which derives the master from
            // the channel flags.
            MyApplication.isOnLight01 = !MyApplication.isOnLight01;


            setMasterONorOFF();
        }
    }
    /**
     * Same as the red command for the blue channel, with byte 3 = 0x02, so the sum byte is one
     * higher: 0x08 for on, 0x09 for off. The flag flips before setMasterONorOFF for the same
     * reason as in sendONOrOFFCommand01.
     */
    public void sendONOrOFFCommand02() {

        if (MyApplication.mBluetoothLeService != null
                && MyApplication.send_characteristic_2A6C != null
                && MyApplication.isConnBluetooth) {

            byte[] tx = new byte[7];
            tx[0] = (byte) 0xF1;
            tx[1] = (byte) 0x04;
            tx[2] = (byte) 0x02;
            tx[3] = (byte) 0x02;
            if (!MyApplication.isOnLight02) {// 灯的状态是熄灭的，接下来要发送打开灯光命令
                tx[4] = (byte) 0x00;
                tx[5] = (byte) 0x08;
                control_btn_blue.setBackgroundResource(R.drawable.btn_on);
            } else {// 灯的状态是开启的，接下来要发送关闭灯光命令
                tx[4] = (byte) 0x01;
                tx[5] = (byte) 0x09;
                control_btn_blue.setBackgroundResource(R.drawable.btn_off);
            }

            tx[6] = (byte) 0x55;
            MyApplication.send_characteristic_2A6C
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            MyApplication.send_characteristic_2A6C.setValue(tx);
            MyApplication.mBluetoothLeService
                    .writeCharacteristic(MyApplication.send_characteristic_2A6C);

            MyApplication.isOnLight02 = !MyApplication.isOnLight02;
            setMasterONorOFF();
        }
    }
    /**
     * White channel with byte 3 = 0x03, giving sum byte 0x09 for on and 0x0A for off; otherwise
     * identical to the red and blue commands.
     */
    public void sendONOrOFFCommand03() {

        if (MyApplication.mBluetoothLeService != null
                && MyApplication.send_characteristic_2A6C != null
                && MyApplication.isConnBluetooth) {

            byte[] tx = new byte[7];
            tx[0] = (byte) 0xF1;
            tx[1] = (byte) 0x04;
            tx[2] = (byte) 0x02;
            tx[3] = (byte) 0x03;
            if (!MyApplication.isOnLight03) {// 灯的状态是熄灭的，接下来要发送打开灯光命令
                tx[4] = (byte) 0x00;
                tx[5] = (byte) 0x09;
                control_btn_white.setBackgroundResource(R.drawable.btn_on);
            } else {// 灯的状态是开启的，接下来要发送关闭灯光命令
                tx[4] = (byte) 0x01;
                tx[5] = (byte) 0x0A;
                control_btn_white.setBackgroundResource(R.drawable.btn_off);
            }

            tx[6] = (byte) 0x55;
            MyApplication.send_characteristic_2A6C
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            MyApplication.send_characteristic_2A6C.setValue(tx);
            MyApplication.mBluetoothLeService
                    .writeCharacteristic(MyApplication.send_characteristic_2A6C);

            MyApplication.isOnLight03 = !MyApplication.isOnLight03;
            setMasterONorOFF();
        }
    }
    /**
     * Derives the master from the channel flags: on if any channel is on. Example: with only red
     * on, switching red off leaves all three false, so the master turns off and shows btn_off;
     * switching blue on afterwards turns the master back on. No frame is sent for the master here.
     */
    public void setMasterONorOFF() {
        if (MyApplication.isOnLight01 || MyApplication.isOnLight02
                || MyApplication.isOnLight03) {
            MyApplication.isOnLight = true;
        } else {
            MyApplication.isOnLight = false;
        }
        if (MyApplication.isOnLight){
            control_btn_master_remote.setBackgroundResource(R.drawable.btn_on);
        }else {
            control_btn_master_remote.setBackgroundResource(R.drawable.btn_off);
        }
    }

}
