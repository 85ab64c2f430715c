package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

/** Stand-in for AndroidPdfViewer's OnDrawListener (the real viewer renders with native pdfium). */
public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
