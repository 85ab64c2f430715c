/*
 * Cycles through asset images on the view's message queue. setDataSource stores the paths and the
 * per-frame delay, start posts nextFrame, and nextFrame shows one frame and reposts itself.
 * Attaching to and detaching from the window resume and pause the loop, while playing stays true.
 */
package com.evnotec.widget.pictureplayerview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.evnotec.library.utils.EvnotecLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows asset images one after another, all of them within the given duration, and starts over.
 */
public class PicturePlayerView extends AppCompatImageView {

    private String[] assetPaths = new String[0];
    private long frameMs;
    private int index;
    private boolean playing;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            showFrame(index);
            index = (index + 1) % assetPaths.length;
            postDelayed(this, frameMs);
        }
    };

    public PicturePlayerView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public PicturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * @param assetPaths images under assets/
     * @param durationMs time for one pass over all of them
     */
    public void setDataSource(String[] assetPaths, long durationMs) {
        this.assetPaths = assetPaths;
        // The duration is split evenly with a minimum of 1 ms, e.g. 30 images over 3000 ms give
        // 100 ms each.
        this.frameMs = assetPaths.length == 0 ? durationMs : Math.max(1, durationMs / assetPaths.length);
        index = 0;
    }

    public void start() {
        // Removing first keeps a second start from running two loops at once.
        removeCallbacks(nextFrame);
        playing = assetPaths.length > 0;
        if (playing) {
            post(nextFrame);
        }
    }

    private void showFrame(int i) {
        try (InputStream in = getContext().getAssets().open(assetPaths[i])) {
            setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // The frame is skipped and the previous image stays.
            EvnotecLog.warn("PicturePlayerView: " + e.getMessage());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing) {
            removeCallbacks(nextFrame);
            post(nextFrame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop while detached; index is kept, so reattaching resumes at the next frame.
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }
}
