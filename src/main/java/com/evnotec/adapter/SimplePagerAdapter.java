/*
 * Backs a ViewPager with a fixed list, creating one page holder per position through the subclass
 * and caching it in a SparseArray. A cached holder is reused as it is, so its view goes back into
 * the pager without being bound again. notifyDataSetChanged empties the cache, so pages are then
 * built and bound again from the current list.
 */
package com.evnotec.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class SimplePagerAdapter<T> extends PagerAdapter {
	
	protected List<T> items;
	/**
	 * Holders keyed by getKey(position); destroyItem removes only the view, so holders stay cached
	 * until notifyDataSetChanged.
	 */
	protected SparseArray<PageHolder<T>> holders;
	
	public SimplePagerAdapter(List<T> mItems) {
		this.items = mItems;
		holders = new SparseArray<>();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PageHolder holder = holders.get(getKey(position));
		if (holder == null) {
			holder = createHolder(container);
			holder.setPosition(position);
			// Binding happens only when the holder for this key is first created.
			holder.bindData(items.get(position), position);
			holders.put(getKey(position), holder);
		}
		View view = holder.itemView;
		container.addView(view);
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Cleared before the base notify, so pages the pager recreates get fresh holders bound to
		// the current items.
		holders.clear();
		super.notifyDataSetChanged();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	
	protected int getKey(int position) {
		// Maps each position to its own key, e.g. position 3 to 26, so no two positions share a
		// holder.
		return 2*(position+10);
	}
	
	abstract protected PageHolder<T> createHolder(ViewGroup container);
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	protected  abstract class PageHolder<D>{
		View itemView;
		protected Context context;
		SparseArray<View> views;
		private int position;
		
		protected PageHolder(View view) {
			this.itemView = view;
			context = view.getContext();
			views = new SparseArray<>();
			// Runs before the subclass constructor body and its field initializers.
			initViews();
		}
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		public abstract void initViews();
		
		public abstract void bindData(D data, int position);
		
	}
	
	
	
}
