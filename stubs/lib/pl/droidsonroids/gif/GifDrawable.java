/*
 * Draws one still image and times each loop as LOOP_MS divided by speed, whereas the library
 * decodes frames and takes loop length from the GIF's frame delays.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for android-gif-drawable's GifDrawable (native decoder): draws the resource as a plain
 * image; start() runs loops of LOOP_MS / speed each, telling the listeners after every loop, and
 * stops after loopCount loops (0 = forever).
 */
public class GifDrawable extends Drawable implements Animatable {
    static final long LOOP_MS = 1000;
    private final Drawable image;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfLoop = this::endOfLoop;
    private int loopCount;
    private float speed = 1f;
    private int loop;
    private boolean running;

    public GifDrawable(Resources res, int id) {
        image = res.getDrawable(id, null);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /**
     * Any factor is accepted, whereas the library throws IllegalArgumentException for zero or
     * negative factors.
     */
    public void setSpeed(float factor) {
        speed = factor;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        loop = 0;
        handler.postDelayed(endOfLoop, (long) (LOOP_MS / speed));
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(endOfLoop);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void endOfLoop() {
        int done = loop++;
        if (loopCount != 0 && loop >= loopCount) running = false;
        else handler.postDelayed(endOfLoop, (long) (LOOP_MS / speed));
        for (AnimationListener listener : listeners) listener.onAnimationCompleted(done);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        image.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        image.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return image.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return image.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        image.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        image.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
