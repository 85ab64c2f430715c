/*
 * Feeds a ViewPager with banner pages that seem to scroll without end. The pager is told there are
 * almost unlimited pages, and each position it asks for is wrapped onto the item list by modulo.
 * Subclasses supply a layout id and fill each freshly inflated page in bindItem, and the helper
 * methods reach that page through the shared currentView field. Touches on a page become start,
 * end and click callbacks on the registered listener. setItems also tells an attached BannerView
 * how many real pages exist.
 */
package com.evnotec.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.evnotec.widget.BannerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerPagerAdapter<T> extends PagerAdapter {
	private Context context;
	private List<T> items = new ArrayList<>();
	/**
	 * Last page inflated by instantiateItem; findView, setText and setVisible act on it, so they
	 * only reach the right page while bindItem is running.
	 */
	private View currentView;
	private BannerView bannerView;
	
	BannerPagerAdapter(Context ctx) {
		this.context = ctx;
	}
	
	protected abstract int getLayoutId();
	
	protected abstract void bindItem(View itemView, T item);
	
	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}
	
	@Override
	public int getCount() {
		// Practically endless so the banner can keep scrolling; positions wrap in instantiateItem
		return (items == null || items.size() == 0) ? 0 : Integer.MAX_VALUE;
	}
	
	@Override
	public void destroyItem(@NonNull ViewGroup container, int position,
							@NonNull Object object) {
		container.removeView((View) object);
	}
	
	/**
	 * Falls back to the first item for positions past the end; instantiateItem wraps positions
	 * first, so with a non-empty list the fallback is not reached.
	 */
	private T itemAt(int position) {
		return position >= items.size() ? items.get(0) : items.get(position);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	@NonNull
	public Object instantiateItem(@NonNull ViewGroup container,
								  int position) {
		// Inflated with no parent, so layout attributes on the XML root are not applied to the
		// page.
		currentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
		currentView.setClickable(true);
		// Wraps the pager position onto the list, e.g. position 7 with 3 items shows item 1; the
		// same wrapped index is captured for the touch handler below.
		int newPosition = items != null && items.size() != 0 ? position % items.size() : position;
		if (items != null) {
			bindItem(currentView, itemAt(newPosition));
		}
		currentView.setOnTouchListener((view, event) -> onTouch(newPosition, view, event));
		container.addView(currentView);
		return currentView;
	}
	

	
	/**
	 * Time of the last DOWN or MOVE event, used to tell a tap from a long press.
	 */
	private long lastTouchTime;
	private BannerTouchListener<T> listener;
	
	private boolean onTouch(int position, View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				lastTouchTime = System.currentTimeMillis();
				if (listener != null) { listener.onTouchStart(); }
				break;
			case MotionEvent.ACTION_UP:
				long currentTime = System.currentTimeMillis();
				if (listener != null) { listener.onTouchEnd(); }
				// Counts from the last DOWN or MOVE event: down at 1000 ms and up at 1300 ms gives
				// 300 ms and a click, while a press held still for 600 ms gives none.
				if (currentTime - lastTouchTime < 500) {
					if (listener != null && itemAt(position) != null) {
						listener.onBannerClick(position, itemAt(position));
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// The pager took the gesture over (a swipe): the touch ends, with no click.
				if (listener != null) { listener.onTouchEnd(); }
				break;
			default:
				break;
		}
		// Returning false leaves the event unconsumed, so the page and the pager still receive the
		// gesture.
		return false;
	}
	
	public void setItems(List<T> items) {
		if (items == null) {
			return;
		}
		// Keeps its own copy, so later changes to the caller's list do not reach the pager; a null
		// argument leaves the current items in place.
		this.items = new ArrayList<T>(items);
		this.notifyDataSetChanged();
		if (bannerView != null) {
			// The banner view gets the real item count, not the endless count that getCount
			// reports.
			bannerView.setPageCount(items.size());
		}
	}
	
	protected <K extends View> K findView(@IdRes int id) {
		return currentView.findViewById(id);
	}
	
	protected BannerPagerAdapter setText(int id, String text) {
		((TextView)findView(id)).setText(text);
		return this;
	}
	
	void setVisible(int id, boolean visible) {
		findView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setOnBannerListener(BannerTouchListener<T> bannerListener) {
		listener = bannerListener;
	}
	
	public void setBannerView(BannerView bannerView) {
		this.bannerView = bannerView;
	}
	
	public interface BannerTouchListener<T>{
		void onTouchStart();
		
		void onBannerClick(int position, T data);
		
		void onTouchEnd();
	}
}
