package com.evnotec.library.utils;

import java.util.Locale;

public class LocaleFormat {

    public static String formatArg(String formatStr,Object obj){
        return String.format(Locale.getDefault(), formatStr, obj);
    }

    public static String formatArgs(String formatStr,Object obj1,Object obj2){
        return String.format(Locale.getDefault(), formatStr, obj1,obj2);
    }
}
