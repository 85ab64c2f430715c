package com.evnotec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evnotec.adapter.BannerPagerAdapter;

/**
 * Endless banner: the adapter reports a near-endless count, this pager starts in the middle of it
 * and moves one page on every few seconds, pausing while a finger is down.
 */
public class BannerView extends ViewPager {

    private static final long INTERVAL = 3000;
    /** Start this many rounds in, so the user can also swipe backwards. */
    private static final int ROUNDS = 100;

    private int pageCount;
    private boolean running;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // With one page or none nothing advances, but the timer keeps rescheduling.
            if (pageCount > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            // Reschedules itself, so paging goes on until the callback is removed.
            postDelayed(this, INTERVAL);
        }
    };

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BannerPagerAdapter) {
            ((BannerPagerAdapter) adapter).setBannerView(this);
        }
        // Any adapter starts the timer, and running stays set from here on.
        startScroll();
    }

    /**
     * The number of real pages behind the endless count; moves to the first of them.
     */
    public void setPageCount(int realCount) {
        pageCount = realCount;
        if (realCount > 0) {
            // Lands on a multiple of realCount: 4 pages gives item 400, leaving 400 items to swipe
            // back through.
            setCurrentItem(realCount * ROUNDS, false);
        }
    }

    private void startScroll() {
        // Removes a pending run first, so repeated calls never queue two timers.
        removeCallbacks(next);
        running = true;
        postDelayed(next, INTERVAL);
    }

    private void stopScroll() {
        removeCallbacks(next);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Pauses on touch down; resumes on up or cancel only once setAdapter has started the
        // timer.
        if (action == MotionEvent.ACTION_DOWN) {
            stopScroll();
        } else if (running && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            startScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the callback, so reattaching restarts it.
        if (running) {
            startScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it does not keep posting while the view is off the window.
        stopScroll();
        super.onDetachedFromWindow();
    }
}
