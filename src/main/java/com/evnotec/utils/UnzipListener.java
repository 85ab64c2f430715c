package com.evnotec.utils;

/**
 * Progress of ZipUtils.unzip, called on the caller's thread.
 */
public interface UnzipListener {
    void onStart();

    /**
     * percent advances per whole entry and reaches 100 after the last one.
     */
    void onProgress(int percent);

    void onFinish(boolean success);
}
