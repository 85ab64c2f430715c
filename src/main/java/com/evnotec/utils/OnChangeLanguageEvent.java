package com.evnotec.utils;

/**
 * Posted after the app language changed (1 English, 2 simplified Chinese).
 */
public class OnChangeLanguageEvent {
    /**
     * Holds the type passed in, unchecked against 1 or 2.
     */
    private final int languageType;

    public OnChangeLanguageEvent(int languageType) {
        this.languageType = languageType;
    }
}
