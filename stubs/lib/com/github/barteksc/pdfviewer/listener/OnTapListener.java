package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/** Stand-in for AndroidPdfViewer's OnTapListener (the real viewer renders with native pdfium). */
public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
