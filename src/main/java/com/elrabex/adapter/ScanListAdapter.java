/*
 * Feeds a list of scanned Bluetooth devices to a list view: getCount follows the supplied list's
 * current size, and getView shows each device's name in one TextView. Rows are reused through a
 * ViewHolder stored in each row's tag.
 */
package com.elrabex.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrabex.aquariumlamp.R;

import java.util.List;

public class ScanListAdapter extends BaseAdapter {
	
	/**
	 * Held by reference, so devices added to this list appear once the owner calls
	 * notifyDataSetChanged.
	 */
	List<BluetoothDevice> list_scan;
	Context ctx;
	
	public ScanListAdapter(List<BluetoothDevice> list_scan, Context ctx) {
		this.list_scan = list_scan;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() {
		return list_scan.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = View.inflate(ctx, R.layout.scan_list_item, null);
			// the holder attaches itself to the view as its tag
			new ViewHolder(convertView);
		}				
			
		// A recycled row already carries its holder, so only the text changes. getName may return
		// null for a device with no name, which leaves the row blank.
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.tv_device_mac.setText(list_scan.get(position).getName());
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_device_mac;
		
		public ViewHolder(View view) {
			tv_device_mac = (TextView) view.findViewById(R.id.tv_device_mac);
			view.setTag(this);
		}
	}

}
