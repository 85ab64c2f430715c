/*
 * Passes code 100 and a fixed timeout message to the BleException constructor.
 */
package com.evnotec.library.exception;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(100, "Timeout Exception Occurred!");
    }

}
