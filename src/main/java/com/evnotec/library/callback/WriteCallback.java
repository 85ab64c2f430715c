package com.evnotec.library.callback;

import com.evnotec.library.exception.BleException;

/**
 * Result of BleManager.write; current and total count the packets of the write.
 */
public abstract class WriteCallback {

    /**
     * justWrite is the packet just sent; current counts up to total.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
