/*
 * Writes to the Android log at debug, warn or error level behind a static enabled switch. Each
 * entry is tagged with the class, method and line that called the public logging method.
 */
package com.evnotec.library.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class EvnotecLog {

    private static boolean enabled = true;

    public static void debug(String str) {
        if (!enabled) {
            return;
        }
        Log.d(callerTag(), str);
    }

    public static void error(String str) {
        if (!enabled) {
            return;
        }
        Log.e(callerTag(), str);
    }


    public static void errorWithThrowable(String str, Throwable throwable) {
        if (!enabled) {
            return;
        }
        Log.e(callerTag(), str ,throwable);
    }

    public static void warn(String str) {
        if (!enabled) {
            return;
        }
        Log.w(callerTag(), str);
    }

    public static void warnThrowable(Throwable throwable) {
        if (!enabled) {
            return;
        }
        Log.w(callerTag(), throwable);
    }

    private static String callerTag() {
        // Index 0 is callerTag and index 1 the public logging method, so index 2 is its caller;
        // when BleLog.d calls debug, the tag names BleLog.d, giving a tag such as
        // my_log:BleLog.d(L:42).
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String callerClassName =  caller.getClassName();
        int pos = callerClassName.lastIndexOf(".");
        String className = callerClassName.substring(pos + 1);
        String format = String.format(Locale.getDefault(), "%s.%s(L:%d)", className,
                caller.getMethodName(), caller.getLineNumber());

        String logPre = "my_log";
        if (!TextUtils.isEmpty(logPre)) {
            return logPre + ":" + format;
        }
        return format;
    }

}
