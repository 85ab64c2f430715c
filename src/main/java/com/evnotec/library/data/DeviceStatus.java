/*
 * Pairs an int value, set only by the constructor, with an enabled flag that starts false and can
 * change.
 */
package com.evnotec.library.data;

public class DeviceStatus {

    private int value;

    private boolean enabled;

    public DeviceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
