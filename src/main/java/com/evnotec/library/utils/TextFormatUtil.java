package com.evnotec.library.utils;

/**
 * Display form of a manual name.
 */
public class TextFormatUtil {

    /** "X1_Pro_Manual " gives "X1 Pro Manual". */
    public static String format(String name) {
        // Only underscores become spaces; inner runs of spaces stay, only the ends are trimmed.
        return name.replace('_', ' ').trim();
    }
}
