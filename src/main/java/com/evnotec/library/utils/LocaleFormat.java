/*
 * Formats one or two arguments with String.format in the device's default locale, so digits and
 * separators follow that locale.
 */
package com.evnotec.library.utils;

import java.util.Locale;

public class LocaleFormat {

    public static String formatArg(String formatStr,Object arg){
        return String.format(Locale.getDefault(), formatStr, arg);
    }

    public static String formatArgs(String formatStr,Object arg1,Object arg2){
        return String.format(Locale.getDefault(), formatStr, arg1,arg2);
    }
}
