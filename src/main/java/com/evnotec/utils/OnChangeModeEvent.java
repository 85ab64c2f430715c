package com.evnotec.utils;

/**
 * Posted when developer mode is switched on or off.
 */
public class OnChangeModeEvent {
    /**
     * True when developer mode has just been switched on.
     */
    private final boolean developerMode;

    public OnChangeModeEvent(boolean developerMode) {
        this.developerMode = developerMode;
    }
}
