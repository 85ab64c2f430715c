// Stands in for SpringView (liaoinstan), which no registry here serves.
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-to-refresh container around one content view (its first child). Pulled down past the
 * header's height it calls onRefresh, pulled up past the footer's (when the footer is enabled)
 * onLoadmore; it stays open until onFinishFreshAndLoad.
 */
public class SpringView extends ViewGroup {

    /** How header and footer move; only FOLLOW is drawn (they slide in with the content). */
    public enum Type { OVERLAP, FOLLOW, DRAG }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    /** A header or footer: its view, and a call when it starts or stops showing work. */
    public interface DragHander {
        View getView(LayoutInflater inflater, ViewGroup parent);

        void onBusy(boolean busy);
    }

    private static final float DAMPING = 0.5f;
    private final int touchSlop;
    private final int minPull;
    private Type type = Type.FOLLOW;
    private OnFreshListener listener;
    private DragHander header, footer;
    private View headerView, footerView, content;
    private boolean enableFooter = true;
    private boolean busy;
    private float downY, lastY;
    private float offset; // > 0 pulled down, < 0 pulled up

    public SpringView(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, which reads type, give, header and footer from its XML attributes, this
     * constructor passes attrs on to ViewGroup only.
     */
    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minPull = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    public void setHeader(DragHander header) {
        this.header = header;
        headerView = replace(headerView, header);
    }

    public void setFooter(DragHander footer) {
        this.footer = footer;
        footerView = replace(footerView, footer);
    }

    public void setEnableFooter(boolean enable) {
        enableFooter = enable;
    }

    /** Ends a refresh or load-more: header and footer slide back and can be pulled again. */
    public void onFinishFreshAndLoad() {
        busy = false;
        if (header != null) header.onBusy(false);
        if (footer != null) footer.onBusy(false);
        moveTo(0);
    }

    private View replace(View old, DragHander hander) {
        if (old != null) {
            removeView(old);
        }
        View v = hander.getView(LayoutInflater.from(getContext()), this);
        addView(v);
        return v;
    }

    private View content() {
        if (content == null) {
            for (int i = 0; i < getChildCount() && content == null; i++) {
                View v = getChildAt(i);
                if (v != headerView && v != footerView) content = v;
            }
        }
        return content;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            boolean edge = v == headerView || v == footerView;
            v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    edge ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v == headerView) {
                v.layout(0, -v.getMeasuredHeight(), w, 0);
            } else if (v == footerView) {
                v.layout(0, h, w, h + v.getMeasuredHeight());
            } else {
                v.layout(0, 0, w, h);
            }
        }
        apply();
    }

    /**
     * The library asks the handler for its drag-limit and drag-max heights; here the trigger
     * distance is the larger of 60dp and the header or footer height, and the pull has no upper
     * bound.
     */
    private int limit(boolean down) {
        View v = down ? headerView : footerView;
        return Math.max(minPull, v == null ? 0 : v.getHeight());
    }

    private boolean canPullDown() {
        return !busy && !content().canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return !busy && enableFooter && footer != null && !content().canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if ((dy > touchSlop && canPullDown()) || (dy < -touchSlop && canPullUp())) {
                    lastY = ev.getY();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return content() != null;
            case MotionEvent.ACTION_MOVE:
                float next = offset + (ev.getY() - lastY) * DAMPING;
                lastY = ev.getY();
                if (next > 0 && !canPullDown() || next < 0 && !canPullUp()) next = 0;
                offset = next;
                apply();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return true;
        }
    }

    private void release() {
        if (offset >= limit(true)) {
            busy = true;
            moveTo(limit(true));
            if (header != null) header.onBusy(true);
            if (listener != null) listener.onRefresh();
        } else if (offset <= -limit(false)) {
            busy = true;
            moveTo(-limit(false));
            if (footer != null) footer.onBusy(true);
            if (listener != null) listener.onLoadmore();
        } else {
            moveTo(0);
        }
    }

    private void moveTo(float target) {
        offset = target;
        View c = content();
        if (c != null) c.animate().translationY(target).setDuration(200).start();
        if (headerView != null) headerView.animate().translationY(target).setDuration(200).start();
        if (footerView != null) footerView.animate().translationY(target).setDuration(200).start();
    }

    private void apply() {
        View c = content();
        if (c != null) c.setTranslationY(offset);
        if (headerView != null) headerView.setTranslationY(offset);
        if (footerView != null) footerView.setTranslationY(offset);
    }
}
