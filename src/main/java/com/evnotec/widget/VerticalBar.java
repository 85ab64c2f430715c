/*
 * Reuses SeekBar's layout and drawing for an upright bar by swapping width and height in the
 * measure and size callbacks and rotating the canvas, so the base class still lays out a
 * horizontal bar. In vertical mode, onTouchEvent handles the gesture itself: it maps the finger's
 * height to a value and calls the saved listener's start and stop callbacks. The tracking flag,
 * shared with the wrapped listener, marks those changes as coming from the user. Horizontal mode
 * passes every call straight to SeekBar.
 */
package com.evnotec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar that can stand upright (drawn turned by -90 degrees, bottom = 0, top = max) and whose
 * touch input can be switched off. Its OnSeekBarChangeListener is SeekBar's.
 */
public class VerticalBar extends AppCompatSeekBar {

    private boolean vertical;
    private boolean touchEnabled = true;
    /**
     * True only between a vertical down and its up or cancel.
     */
    private boolean tracking;
    /**
     * Kept unwrapped so onStartTrackingTouch and onStopTrackingTouch can be called directly, since
     * the vertical path bypasses SeekBar's own touch handling.
     */
    private OnSeekBarChangeListener listener;

    public VerticalBar(Context context) {
        super(context);
    }

    public VerticalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        requestLayout();
    }

    public void setTouchListenerEnabled(boolean enabled) {
        // When off, touch returns false, but the bar can still be changed from code.
        touchEnabled = enabled;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        // Wrapped so that changes made by a vertical drag are reported as from the user.
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                l.onProgressChanged(seekBar, progress, fromUser || tracking);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                l.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                l.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if (vertical) {
            // the base class places the thumb along the view's width: place it along the height
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (vertical) {
            // The base class gets the height as its width, so its track runs along the view's
            // height.
            super.onSizeChanged(h, w, oldh, oldw);
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (vertical) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            // Measured with the specs swapped, then the result is swapped back into the view's own
            // orientation.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (vertical) {
            // Turns the base class's horizontal drawing so it runs from bottom to top; the
            // translate moves it back inside the view's bounds after the rotation.
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        }
        super.onDraw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go on to the parent.
        if (!touchEnabled || !isEnabled()) {
            return false;
        }
        if (!vertical) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                // Keeps a scrolling parent from stealing the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                // The top of the view is max and the bottom is 0, e.g. max 100, height 400 and y
                // 100 give 100 - 25 = 75. The cast drops the fraction of the scaled part, and
                // values past either end are clamped by SeekBar.
                setProgress(getMax() - (int) (getMax() * event.getY() / Math.max(1, getHeight())));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared before stop is reported, so later changes from code count as not from
                // the user.
                tracking = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
