package com.github.barteksc.pdfviewer.listener;

/** Stand-in for AndroidPdfViewer's OnErrorListener (the real viewer renders with native pdfium). */
public interface OnErrorListener {
    void onError(Throwable t);
}
