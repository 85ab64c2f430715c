/*
 * Draws a seek bar by hand with one shared Paint and turns touches into a float progress between 0
 * and max. Both setProgress and touch clamp to that range and notify the ProgressListener. The
 * integer value that is reported and drawn is the progress rounded, and on release the float is
 * snapped to it. The track ends sit 24 dp in from the padding on each side. left() and right() are
 * shared by drawing and touch, so a touch lands where the thumb is drawn.
 */
package com.evnotec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal seek bar that shows its value in a bubble above the thumb (with a unit) and, when
 * side labels are set, one label under each step; the labels also fix the steps (0..labels-1).
 * Without labels the range is 0..100.
 */
public class SignSeekBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    private final int activeColor = Color.parseColor("#2E9BFF"), trackColor = Color.parseColor("#D8D8D8"),
            textColor = Color.parseColor("#979797");
    /**
     * A float so a drag moves the thumb smoothly between steps; getProgress rounds it, e.g. 2.6
     * gives 3.
     */
    private float progress;
    /**
     * Stays 100 unless an array of two or more labels sets it.
     */
    private int max = 100;
    private String unit = "";
    private String[] labels;
    private ProgressListener listener;

    public SignSeekBar(Context context) {
        super(context);
    }

    public SignSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(float progress) {
        // Clamped, e.g. with max 4 a call with 7 stores 4 and a call with -1 stores 0. The
        // listener gets fromUserTouch false.
        this.progress = Math.max(0, Math.min(max, progress));
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), this.progress, false);
        }
        invalidate();
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public int getMax() {
        return max;
    }

    public void setUnit(String unit) {
        this.unit = unit == null ? "" : unit;
        invalidate();
    }

    /** One label per step; the bar's maximum becomes labels.length - 1. */
    public void setSidesLabels(String[] labels) {
        this.labels = labels;
        // A null or one-entry array leaves max as it was. Five labels make max 4, and a value
        // above that is pulled down to it.
        if (labels != null && labels.length > 1) {
            max = labels.length - 1;
            progress = Math.min(progress, max);
        }
        invalidate();
    }

    public void setOnProgressChangedListener(ProgressListener listener) {
        this.listener = listener;
    }

    private float left() {
        return getPaddingLeft() + DensityUtils.dp2px(24);
    }

    private float right() {
        return getWidth() - getPaddingRight() - DensityUtils.dp2px(24);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 240 dp by 76 dp plus vertical padding; resolveSize lets the parent's exact or
        // at-most limit win.
        setMeasuredDimension(resolveSize(DensityUtils.dp2px(240), widthMeasureSpec),
                resolveSize(DensityUtils.dp2px(76) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = left(), right = right();
        // Measured from the top padding: the bubble spans 0 to 24 dp, the track sits at 38 dp and
        // the label baselines at 68 dp, all inside the 76 dp measured height.
        float trackY = getPaddingTop() + DensityUtils.dp2px(38);
        // Linear position on the track, e.g. left 48 px, right 348 px and progress 25 of max 100
        // give x = 48 + 300 * 0.25 = 123.
        float x = left + (right - left) * progress / max;
        // When the bar is disabled, the filled part and the thumb use the track color, so the bar
        // looks empty.
        int color = isEnabled() ? activeColor : trackColor;

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DensityUtils.dp2px(4));
        paint.setColor(trackColor);
        canvas.drawLine(left, trackY, right, trackY, paint);
        // The same paint is recolored to draw the filled part from left to the thumb, then the
        // thumb circle, over the grey track.
        paint.setColor(color);
        canvas.drawLine(left, trackY, x, trackY, paint);
        canvas.drawCircle(x, trackY, DensityUtils.dp2px(9), paint);

        // value bubble above the thumb
        paint.setTextSize(DensityUtils.sp2px(12));
        paint.setTextAlign(Paint.Align.CENTER);
        // A label is shown when one exists for the rounded value; otherwise the number followed by
        // the unit.
        String text = labels != null && getProgress() < labels.length ? labels[getProgress()] : getProgress() + unit;
        // The bubble's half-width is half the text width plus a 6 dp margin, so the bubble grows
        // with the text. The text size must be set before measuring.
        float half = paint.measureText(text) / 2 + DensityUtils.dp2px(6);
        bubble.set(x - half, trackY - DensityUtils.dp2px(38), x + half, trackY - DensityUtils.dp2px(14));
        // Filled with the active or disabled color still set on the paint from the thumb.
        canvas.drawRoundRect(bubble, DensityUtils.dp2px(6), DensityUtils.dp2px(6), paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, bubble.bottom - DensityUtils.dp2px(7), paint);

        // side labels under each step
        if (labels != null && labels.length > 1) {
            for (int i = 0; i < labels.length; i++) {
                paint.setColor(i == getProgress() ? color : textColor);
                // Each label is centered under its step, with max as the step count; the label at
                // the rounded value takes the bar color.
                canvas.drawText(labels[i], left + (right - left) * i / max, trackY + DensityUtils.dp2px(30), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // At least 1, so a view narrower than the two 24 dp insets does not divide by zero.
        float width = Math.max(1, right() - left());
        // Every event, from down through cancel, moves the value to the finger's x, clamped to
        // 0..max; it is not snapped until release.
        progress = Math.max(0, Math.min(max, (event.getX() - left()) / width * max));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag. The case then falls through,
                // so a down also reports the change.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onProgressChanged(this, getProgress(), progress, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // snap to the nearest step on release
                progress = getProgress();
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    // Finished, then picked, both with the snapped value.
                    listener.onProgressFinished(this, getProgress(), progress, true);
                    listener.onProgressPicked(this, getProgress(), progress);
                }
                break;
            default:
                break;
        }
        invalidate();
        // Claims the gesture so the move and up events keep coming here.
        return true;
    }

    public interface ProgressListener {
        /** While the value moves (fromUserTouch false when set by code). */
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch);

        /** When the finger leaves the bar. */
        void onProgressFinished(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch);

        /** The value picked on release. */
        void onProgressPicked(SignSeekBar signSeekBar, int progress, float progressFloat);
    }
}
