/*
 * Two BLE scan states: idle coded -1 and scanning coded 0x01, read through getCode.
 */
package com.evnotec.library.data;

public enum BleScanState {

    STATE_IDLE(-1),
    STATE_SCANNING(0x01);

    private int code;

    BleScanState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
