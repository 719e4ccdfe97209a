package com.elrabex.aquariumlamp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrabex.adapter.ScanListAdapter;
import com.elrabex.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the lamps in range and lets the user pick one. The chosen address goes back to the
 * caller as result 2 under BluetoothDevice.EXTRA_DEVICE.
 */
public class DialogActivity extends Activity implements AdapterView.OnItemClickListener {

	private List<BluetoothDevice> list_scan = new ArrayList<BluetoothDevice>();
	private ScanListAdapter mScanListAdapter;
	private boolean picked = false;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 每个设备只列一次
					if (!list_scan.contains(device)) {
						list_scan.add(device);
						mScanListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		ListView lv_scan = (ListView) findViewById(R.id.lv_scan);
		mScanListAdapter = new ScanListAdapter(list_scan, this);
		lv_scan.setAdapter(mScanListAdapter);
		lv_scan.setOnItemClickListener(this);
		// The reconnect loops hold off while this screen is showing; the scan's timeout clears it,
		// and so does closing the screen without a pick.
		MyApplication.isInConnection = true;
		MyApplication.mBluetoothLeService.scanLeDevice(true, mLeScanCallback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyApplication.mBluetoothLeService.scanLeDevice(false, mLeScanCallback);
		picked = true;
		Intent data = new Intent();
		data.putExtra(BluetoothDevice.EXTRA_DEVICE, list_scan.get(position).getAddress());
		setResult(2, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.mBluetoothLeService.scanLeDevice(false, mLeScanCallback);
		if (!picked) {
			MyApplication.isInConnection = false;
		}
	}
}
