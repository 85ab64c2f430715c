/*
 * Holds one int code, DATA_WRITE_SINGLE, as a plain static constant.
 */
package com.evnotec.library.data;

public class BleWriteState {

    public static final int DATA_WRITE_SINGLE = 0x01;

}
