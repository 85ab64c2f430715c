package com.github.barteksc.pdfviewer.util;

/** Stand-in for AndroidPdfViewer's FitPolicy (the real viewer renders with native pdfium): WIDTH fits pages to the view's width. */
public enum FitPolicy {
    /**
     * This stub has only WIDTH, while AndroidPdfViewer's FitPolicy also has HEIGHT and BOTH.
     */
    WIDTH
}
