/*
 * Shows tutorial entries as icon-and-title rows in a RecyclerView over a list owned by the caller.
 * Each bind stores the row position in its tag. A row click reads that tag back, fetches the
 * matching TutorialItem and passes it with the view to the registered listener.
 */
package com.evnotec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.app.R;
import com.evnotec.utils.TutorialItem;

import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Held by reference; the count and clicks read the current list, so edits to it must be
	 * followed by a notify call.
	 */
	private List<TutorialItem> items;
	private OnTutorialClickListener listener = null;
	
	public TutorialAdapter(Context context, List<TutorialItem> items) {
		super();
		
		this.context = context;
		//加载布局
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}
	
	@NonNull
	@Override
	public TutorialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.layout_tutorial_item, parent, false);
		TutorialViewHolder holder = new TutorialViewHolder(view);
		// Created once per row; the item is looked up at click time, so a recycled row reports
		// whatever it was last bound to.
		view.setOnClickListener(v -> onItemClicked(v));
		return holder;
	}
	
	private void onItemClicked(View v) {
		// The tag is set only when the item at the bound position is non-null.
		int pos = (int) v.getTag();
		if (listener != null) {
			// Fetches the item from the list again, so it reflects the list as it is at click
			// time.
			listener.onClick(v, items.get(pos));
		}
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		TutorialViewHolder tutorialViewHolder = (TutorialViewHolder) holder;
		TutorialItem item = getItemAt(position);
		
		if (item != null) {
			int iconRes = item.getIconRes();
			String title = item.getTitle();
			
			tutorialViewHolder.iconView.setImageResource(iconRes);
			tutorialViewHolder.titleView.setText(title);
			// Position kept for onItemClicked.
			tutorialViewHolder.itemView.setTag(position);
		}
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	private TutorialItem getItemAt(int position) {
		return items.get(position);
	}
	
	public void setOnItemClickListener(OnTutorialClickListener listener) {
		this.listener = listener;
	}
	
	public interface OnTutorialClickListener {
		void onClick(View v, TutorialItem item);
	}
	
	class TutorialViewHolder extends RecyclerView.ViewHolder {
		private ImageView iconView;
		private TextView titleView;
		
		TutorialViewHolder(View itemView) {
			super(itemView);
			iconView = itemView.findViewById(R.id.item_iv);
			titleView = itemView.findViewById(R.id.item_tv);
		}
	}
	
}
