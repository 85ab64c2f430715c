/*
 * Lists name and value pairs from CommonSetting entries in a RecyclerView. Only the row whose name
 * equals the literal checked in onBindViewHolder gets a clickable value, which reports the view
 * and bound position to the listener. Every other row has its value click cleared.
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
import com.evnotec.bean.CommonSetting;

import java.util.List;

public class UpdateInfoAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater;
	private List<CommonSetting> items;
	private OnInfoClickListener listener = null;
	
	public UpdateInfoAdapter(Context context, List<CommonSetting> items) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Held by reference, not copied.
		this.items = items;
	}
	
	@NonNull
	@Override
	public InfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
											 int viewType) {
		View view = inflater.inflate(R.layout.update_info_list_item, parent, false);
		return new InfoViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
								 int position) {
		InfoViewHolder viewHolder = (InfoViewHolder) holder;
		// Reads the bind argument rather than the holder's adapter position, which can be
		// NO_POSITION (-1) while an update is pending.
		CommonSetting item = getItemAt(position);
		viewHolder.nameView.setText(item.getName());
		viewHolder.valueView.setText(item.getValue());
		if (item.getName().equals("可更新版本")) {
			// The listener is checked when the row is bound, so a listener set after binding takes
			// effect only when the row is bound again.
			if (listener != null) {
				// Captures the bind-time position, which is the position the listener receives.
				viewHolder.valueView.setOnClickListener(view 
						-> onValueClicked(position, view));
			}
		} else {
			// A recycled row drops the click handler of the update row it showed before.
			viewHolder.valueView.setOnClickListener(null);
		}
	}
	
	private void onValueClicked(int position, View v) {
		// Only reached through handlers that were created while a listener was set.
		listener.onClick(v, position);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	private CommonSetting getItemAt(int position) {
		return items.get(position);
	}
	
	public void setOnItemClickListener(OnInfoClickListener listener) {
		this.listener = listener;
	}
	
	class InfoViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView valueView;
		
		InfoViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.item_name);
			valueView = itemView.findViewById(R.id.item_value);
		}
	}
	
	public interface OnInfoClickListener {
		void onClick(View v, int position);
	}
	
}
