package com.github.barteksc.pdfviewer.listener;

/** Stand-in for AndroidPdfViewer's OnPageErrorListener (the real viewer renders with native pdfium). */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
