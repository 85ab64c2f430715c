package com.evnotec.library.callback;

import com.evnotec.library.exception.BleException;

/**
 * Notifications of one characteristic: onNotifySuccess once they are enabled, then onNotify for
 * each value the device sends.
 */
public abstract class NotifyCallback {

    public abstract void onNotifySuccess();

    /**
     * Called when notifications could not be enabled.
     */
    public abstract void onNotifyFailure(BleException exception);

    public abstract void onNotify(byte[] data);
}
