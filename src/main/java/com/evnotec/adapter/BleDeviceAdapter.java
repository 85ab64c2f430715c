/*
 * Lists Bluetooth devices found by a scan in a RecyclerView, reading them from the scan device
 * list of the StaticDatas singleton rather than from a list of its own. Each row shows the device
 * name, or a fixed unknown-device string when the name is null or empty, and the MAC address. The
 * bound position is stored as the row's tag, and a row click reads it back to report the view and
 * position to the registered listener.
 */
package com.evnotec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.app.R;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.help.StaticDatas;

import java.util.List;

public class BleDeviceAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater;
	/**
	 * Shared scan-result holder; the count and the rows are read from its scanDeviceList on every
	 * call, so changes to that list appear once the adapter is notified.
	 */
	private StaticDatas dataSource;
	private BleDeviceAdapter.OnDeviceClickListener listener = null;
	
	public BleDeviceAdapter(Context context) {
		super();
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataSource = StaticDatas.getInstance();
	}
	
	@NonNull
	@Override
	public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.dialog_list_item, parent, false);
		BleDeviceAdapter.DeviceViewHolder holder = new DeviceViewHolder(view);
		// One listener per created row; it reads the position from the tag set at bind time, so it
		// reports the position the row was last bound to.
		view.setOnClickListener(v -> onItemClicked(v));
		return holder;
	}
	
	private void onItemClicked(View v) {
		// Relies on the tag from onBindViewHolder, which is only set when the device at that
		// position is non-null.
		int pos = (int) v.getTag();
		if (listener != null) {
			listener.onClick(v, pos);
		}
	}
	
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
		BleDevice device = getDevice(position);
		
		if (device != null) {
			final String name = device.getName();
			final String address = device.getMac();
			
			if (name != null && !name.equals("")) {
				deviceHolder.nameView.setText(name);
			} else {
				deviceHolder.nameView.setText(R.string.unknown_device);
			}
			deviceHolder.addressView.setText(address);
			deviceHolder.itemView.setTag(position);
		}
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
		// An empty payload list delegates to the full bind; a non-empty one repeats the same name,
		// address and tag updates, so the payload contents are never read.
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else {
			DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
			BleDevice device = getDevice(position);
			
			if (device != null) {
				final String name = device.getName();
				final String address = device.getMac();
				
				if (name != null && !name.equals("")) {
					deviceHolder.nameView.setText(name);
				} else {
					deviceHolder.nameView.setText(R.string.unknown_device);
				}
				deviceHolder.addressView.setText(address);
				deviceHolder.itemView.setTag(position);
			}
		}
	}
	
	@Override
	public int getItemCount() {
		// A missing holder or a missing list counts as zero rows.
		if (dataSource != null && dataSource.scanDeviceList != null ) {
			return dataSource.scanDeviceList.size();
		} else {
			return 0;
		}
	}
	
	private BleDevice getDevice(int position) {
		return dataSource.scanDeviceList.get(position);
	}
	
	
	public void setOnItemClickListener(OnDeviceClickListener listener) {
		this.listener = listener;
	}
	
	public interface OnDeviceClickListener {
		void onClick(View v, int position);
	}
	
	class DeviceViewHolder extends RecyclerView.ViewHolder {
		private TextView nameView;
		private TextView addressView;
		
		DeviceViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.tv_name);
			addressView = itemView.findViewById(R.id.tv_address);
		}
	}

}
