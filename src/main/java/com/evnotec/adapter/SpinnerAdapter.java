/*
 * Base adapter for spinners whose rows show a Spinner bean's name, passed through a
 * SpannableConverter, next to its icon. Subclasses supply the count and the items, and may hide
 * one position through skipPosition. Row views are inflated once with the configured text
 * background, then recycled through a holder kept in the view tag.
 */
package com.evnotec.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evnotec.app.R;
import com.evnotec.bean.Spinner;

public abstract class SpinnerAdapter<T> extends BaseAdapter {
	
	private final SpannableConverter converter;
	private int textBackgroundRes;
	private int resId;
	/**
	 * Position hidden by the skipping subclasses; it defaults to 0, the first entry.
	 */
	int skipPosition;
	
	SpinnerAdapter(Context context,
				   int spinnerItemResId,
				   int spinnerTextBackgroundRes,
				   SpannableConverter converter) {
		this.converter = converter;
		textBackgroundRes = spinnerTextBackgroundRes;
		this.resId = spinnerItemResId;
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are the positions themselves, so an id follows the position, not the item.
		return position;
	}
	
	@Override
	public View getView(int position, @Nullable View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		// Items must be Spinner beans, or this cast throws a ClassCastException.
		Spinner spinnerItem = (Spinner) getItem(position);
		ImageView imageView;
		TextView textView;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.spinner_list_item, null);
			textView = convertView.findViewById(R.id.text_view_spinner);
			// The background is set only at inflation; a recycled view keeps the one it already
			// has.
			textView.setBackground(ContextCompat.getDrawable(context,textBackgroundRes));
			imageView = convertView.findViewById(R.id.image_view_spinner);
			convertView.setTag(new SpinnerViewHolder(textView, imageView));
		} else {
			textView = ((SpinnerViewHolder) convertView.getTag()).textView;
			imageView = ((SpinnerViewHolder) convertView.getTag()).imageView;
		}
		textView.setText(converter.convert(spinnerItem.getName()));
		// Every row gets the same text color, whatever the item.
		textView.setTextColor(ContextCompat.getColor(context,R.color.c9c9c9c));
		imageView.setImageResource(spinnerItem.getResId());
		return convertView;
	}
	
	public void setSkipPosition(int skipPosition) {
		this.skipPosition = skipPosition;
	}
	
	@Override
	public abstract T getItem(int position);
	
	public interface SpannableConverter {
		Spannable convert(String raw);
	}
	
	static class SpinnerViewHolder {
		TextView textView;
		ImageView imageView;
		
		SpinnerViewHolder(TextView tv, ImageView iv) {
			this.textView = tv;
			this.imageView = iv;
		}
	}
	
	@Override
	public abstract int getCount();
	
	public static class DefaultSpannableConverter implements SpannableConverter {
		
		public DefaultSpannableConverter() {
			super();
		}
		
		@Override
		public Spannable convert(String raw) {
			// Wraps the name as it is, with no styling spans.
			return new SpannableString(raw);
		}
	}
	
}
