package com.evnotec.library.exception;

/**
 * Base of the BLE errors: a numeric code and a description.
 */
public abstract class BleException extends Exception {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        // Also the exception message, so getMessage and getDescription give the same text.
        super(description);
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
