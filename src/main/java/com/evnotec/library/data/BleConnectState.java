/*
 * Lists BLE connection states, each tied to a fixed int code that getCode returns; codes skip
 * 0x04.
 */
package com.evnotec.library.data;

public enum BleConnectState {

    CONNECT_IDLE(0x00),
    CONNECT_CONNECTING(0x01),
    CONNECT_CONNECTED(0x02),

    CONNECT_FAILURE(0x03),
    CONNECT_DISCONNECT(0x05);

    private int code;

    BleConnectState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
