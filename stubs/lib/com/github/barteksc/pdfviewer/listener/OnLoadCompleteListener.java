package com.github.barteksc.pdfviewer.listener;

/** Stand-in for AndroidPdfViewer's OnLoadCompleteListener (the real viewer renders with native pdfium). */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
