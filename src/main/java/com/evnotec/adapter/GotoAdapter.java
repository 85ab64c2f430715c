/*
 * Shows Goto entries in a RecyclerView, each row giving the entry's name and a badge that is shown
 * or hidden from its visible flag. Tapping a row sends the entry's type byte to the registered
 * listener, not its position.
 */
package com.evnotec.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.app.R;
import com.evnotec.bean.Goto;

import java.util.List;

public class GotoAdapter extends RecyclerView.Adapter{
	public interface OnGotoClickListener {
		void onItemClick(byte type);
	}
	
	private OnGotoClickListener listener = null;
	/**
	 * Held by reference, not copied; changes to the caller's list appear once the adapter is
	 * notified.
	 */
	private final List<Goto> items;
	
	public GotoAdapter(List<Goto> items) {
		this.items = items;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createGotoViewHolder(parent, viewType);
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindGoto((GotoViewHolder) holder, position);
	}
	
	public GotoViewHolder createGotoViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_goto_item, parent, false);
		return new GotoViewHolder(v);
	}
	
	public void bindGoto(@NonNull GotoViewHolder holder, int position) {
		final Goto item = items.get(position);
		holder.nameView.setText(item.getItemName());
		// Set on every bind, so a recycled row reports the item it now shows rather than the one
		// it was created for.
		holder.rootView.setOnClickListener(v 
				-> onItemClicked(item, v));
		holder.badgeView.setVisibility(item.getItemVisible() ? View.VISIBLE : View.GONE);
	}
	
	private void onItemClicked(Goto item, View v) {
        // Taps made before a listener is set are dropped.
        if (listener != null) {
            listener.onItemClick(item.getItemType());
        }
    }
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	public void setOnItemClickListener(OnGotoClickListener listener) {
		this.listener = listener;
	}
	
	public class GotoViewHolder extends RecyclerView.ViewHolder {
		final View rootView;
		final TextView nameView;
		final TextView badgeView;
		
		public GotoViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			nameView = itemView.findViewById(R.id.item_name);
			badgeView = itemView.findViewById(R.id.has_new);
		}
	}
}
