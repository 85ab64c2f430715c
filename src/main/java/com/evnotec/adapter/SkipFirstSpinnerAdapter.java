/*
 * Spinner adapters that hide one entry, the one at skipPosition, from either a list or a wrapped
 * ListAdapter. They report one entry fewer and shift every later position up by one.
 */
package com.evnotec.adapter;

import android.content.Context;
import android.widget.ListAdapter;

import java.util.List;

public class SkipFirstSpinnerAdapter<T> extends SpinnerAdapter {
	
	public SkipFirstSpinnerAdapter(Context context,
								   List<T> items,
								   int spinnerItemResId,
								   int spinnerTextBackgroundRes,
								   SpannableConverter converter) {
		super(context, spinnerItemResId, spinnerTextBackgroundRes, converter);
		this.items = items;
	}
	
	private final List<T> items;
	
	@Override
	public int getCount() {
		// One entry is always hidden, so the count is one below the list size.
		return items.size() - 1;
	}
	
	/**
	 * E.g. items A, B, C, D with skipPosition 1 give count 3, and positions 0, 1, 2 return A, C,
	 * D; with the default skipPosition of 0 the first item is hidden.
	 */
	@Override
	public T getItem(int position) {
		// Positions from the skipped one onwards are shifted by one
		return position >= skipPosition ? items.get(position + 1) : items.get(position);
	}
	
	
	
	public static class SkipFirstListAdapter extends SpinnerAdapter {
		private final ListAdapter adapter;
		
		public SkipFirstListAdapter(Context context,
									ListAdapter adapter,
									int spinnerItemResId,
									int spinnerTextBackgroundRes,
									SpannableConverter converter) {
			super(context, spinnerItemResId, spinnerTextBackgroundRes, converter);
			this.adapter = adapter;
		}
		
		@Override
		public int getCount() {
			return adapter.getCount() - 1;
		}
		
		@Override
		public Object getItem(int position) {
			// Same shift as the list version, applied to the wrapped adapter's positions.
			return adapter.getItem(position >= skipPosition ? position + 1 : position);
		}
		
	}
}
