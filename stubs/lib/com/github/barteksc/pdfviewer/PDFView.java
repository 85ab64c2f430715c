/*
 * Configurator gathers one load's settings; load() resets the view, reads and parses the file on
 * the calling thread, then posts the first fit and the load callback to the main thread, skipped
 * if another load has started meanwhile.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for AndroidPdfViewer's PDFView (its renderer is native pdfium, which cannot load here).
 * It counts the file's pages ("/Type /Page" objects), takes the page shape from the first
 * MediaBox, draws each page as a plain numbered sheet fitted to the view's width, scrolls, zooms
 * and reports load, errors, the drawn current page and taps through the configured listeners.
 */
public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paper = new Paint();
    private final Paint label = new Paint();
    private final GestureDetector gestures;
    private Configurator config;
    private int[] pages = new int[0];      // document page of each shown page
    private float pageRatio = 842f / 595f; // height / width
    private float minZoom = 1f, midZoom = 1.75f, maxZoom = 3f, zoom = 1f;
    private float offsetX, offsetY;
    private int currentPage;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        paper.setColor(Color.WHITE);
        label.setColor(Color.DKGRAY);
        label.setTextSize(14 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.LTGRAY);
        // Only drag, single tap and double tap are handled here; there is no pinch zoom, unlike
        // AndroidPdfViewer, where pinching zooms the pages.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!config.enableSwipe) return false;
                moveTo(offsetX - dx, offsetY - dy);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return config.onTap != null && config.onTap.onTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!config.enableDoubletap) return false;
                // The zoom jumps at once in this stub, whereas the library animates its double-tap
                // zoom steps.
                if (zoom < midZoom) zoomTo(midZoom);
                else if (zoom < maxZoom) zoomTo(maxZoom);
                else resetZoom();
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMidZoom(float midZoom) {
        this.midZoom = midZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getPageCount() {
        return pages.length;
    }

    public float getZoom() {
        return zoom;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void resetZoom() {
        zoomTo(minZoom);
    }

    /** Zooms so the page fills the view's width and shows it. */
    public void fitToWidth(int page) {
        zoom = 1f;
        boolean horizontal = config != null && config.swipeHorizontal;
        float step = page * ((horizontal ? pageWidth() : pageHeight()) + spacing());
        moveTo(horizontal ? -step : 0, horizontal ? 0 : -step);
    }

    /** Moves the pages to the given offset (0,0 = start of the first page), kept within the document. */
    public void moveTo(float x, float y) {
        boolean horizontal = config != null && config.swipeHorizontal;
        float length = pages.length * ((horizontal ? pageWidth() : pageHeight()) + spacing()) - spacing();
        float across = horizontal ? pageHeight() : pageWidth();
        offsetX = clamp(x, (horizontal ? getWidth() - length : getWidth() - across));
        offsetY = clamp(y, (horizontal ? getHeight() - across : getHeight() - length));
        float step = (horizontal ? pageWidth() : pageHeight()) + spacing();
        int page = step <= 0 ? 0 : Math.round(-(horizontal ? offsetX : offsetY) / step);
        currentPage = Math.max(0, Math.min(page, pages.length - 1));
        invalidate();
    }

    private static float clamp(float offset, float lowest) {
        return Math.max(Math.min(0, lowest), Math.min(0, offset));
    }

    private void zoomTo(float zoom) {
        this.zoom = zoom;
        moveTo(offsetX, offsetY);
    }

    private float pageWidth() {
        return getWidth() * zoom;
    }

    private float pageHeight() {
        return pageWidth() * pageRatio;
    }

    private float spacing() {
        return config == null ? 0 : config.spacing * getResources().getDisplayMetrics().density;
    }

    private void load(Configurator c) {
        config = c;
        pages = new int[0];
        zoom = 1f;
        offsetX = offsetY = currentPage = 0;
        paper.setAntiAlias(c.antialiasing);
        label.setAntiAlias(c.antialiasing);
        String pdf;
        try {
            // The whole file is read on the thread that calls load(), unlike AndroidPdfViewer,
            // which decodes the document in a background task.
            pdf = new String(Files.readAllBytes(c.file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            report(() -> c.onError.onError(e), c.onError);
            return;
        }
        int count = 0;
        for (Matcher m = PAGE.matcher(pdf); m.find(); ) count++;
        if (count == 0) {
            IOException e = new IOException("No pages in " + c.file);
            report(() -> c.onError.onError(e), c.onError);
            return;
        }
        // Every page gets the shape of the first MediaBox here, while the library keeps each
        // page's own size.
        Matcher box = MEDIA_BOX.matcher(pdf);
        if (box.find()) {
            float w = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            float h = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
            if (w > 0 && h > 0) pageRatio = h / w;
        }
        List<Integer> shown = new ArrayList<>();
        if (c.pages == null) {
            for (int i = 0; i < count; i++) shown.add(i);
        } else {
            for (int page : c.pages) {
                if (page >= 0 && page < count) {
                    shown.add(page);
                } else {
                    Throwable t = new IllegalArgumentException("Page " + page + " not in a document of " + count + " pages");
                    report(() -> c.onPageError.onPageError(page, t), c.onPageError);
                }
            }
        }
        pages = shown.stream().mapToInt(Integer::intValue).toArray();
        int first = Math.max(0, Math.min(c.defaultPage, pages.length - 1));
        handler.post(() -> {
            if (config != c) return;
            fitToWidth(first);
            if (c.onLoad != null) c.onLoad.loadComplete(pages.length);
        });
    }

    private void report(Runnable call, Object listener) {
        if (listener != null) handler.post(call);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pages.length > 0) fitToWidth(currentPage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pages.length == 0) return;
        boolean horizontal = config.swipeHorizontal;
        float w = pageWidth(), h = pageHeight();
        for (int i = 0; i < pages.length; i++) {
            float left = offsetX + (horizontal ? i * (w + spacing()) : 0);
            float top = offsetY + (horizontal ? 0 : i * (h + spacing()));
            if (left > getWidth() || top > getHeight() || left + w < 0 || top + h < 0) continue;
            canvas.drawRect(left, top, left + w, top + h, paper);
            canvas.drawText(String.valueOf(pages[i] + 1), left + w / 2, top + label.getTextSize() * 2, label);
            if (i == currentPage && config.onDraw != null) {
                canvas.save();
                canvas.translate(left, top);
                config.onDraw.onLayerDrawn(canvas, w, h, currentPage);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return config != null && pages.length > 0 && gestures.onTouchEvent(event);
    }

    /** Settings of one load, ended by load(). */
    public class Configurator {
        private final File file;
        private int[] pages;
        private boolean enableSwipe = true, swipeHorizontal, enableDoubletap = true, antialiasing = true;
        private int defaultPage, spacing;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;
        private OnPageErrorListener onPageError;
        private OnDrawListener onDraw;
        private OnTapListener onTap;

        private Configurator(File file) {
            this.file = file;
        }

        /** Only FitPolicy.WIDTH exists here: pages always fill the view's width. */
        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator pages(int... pageNumbers) {
            pages = pageNumbers;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            this.onLoad = onLoad;
            return this;
        }

        public Configurator onError(OnErrorListener onError) {
            this.onError = onError;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageError) {
            this.onPageError = onPageError;
            return this;
        }

        public Configurator onDraw(OnDrawListener onDraw) {
            this.onDraw = onDraw;
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onTap(OnTapListener onTap) {
            this.onTap = onTap;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
