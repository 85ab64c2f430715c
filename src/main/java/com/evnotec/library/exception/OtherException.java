/*
 * Passes code 102 and the given description to the BleException constructor.
 */
package com.evnotec.library.exception;

public class OtherException extends BleException {

    public OtherException(String description) {
        super(102, description);
    }

}
