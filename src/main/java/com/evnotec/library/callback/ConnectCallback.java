package com.evnotec.library.callback;

import android.bluetooth.BluetoothGatt;

import com.evnotec.library.data.BleDevice;
import com.evnotec.library.exception.BleException;

/**
 * Link events from BleManager.connect. isActiveDisConnected is true when the app asked for the
 * disconnect.
 */
public abstract class ConnectCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * Also called when the link drops on its own; isActiveDisConnected tells that apart from a
     * requested disconnect.
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
