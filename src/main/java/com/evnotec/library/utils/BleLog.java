/*
 * Forwards non-null messages to EvnotecLog only while the public isPrint flag, false by default,
 * is set; i logs at debug level, the same as d.
 */
package com.evnotec.library.utils;

public final class BleLog {


    public static boolean isPrint;

    public static void d(String msg) {
        if(isPrint && msg!=null){
            EvnotecLog.debug(msg);
        }
    }

    public static void i(String msg) {
        if(isPrint && msg!=null){
            EvnotecLog.debug(msg);
        }
    }

    public static void w(String msg) {
        if(isPrint && msg!=null){
            EvnotecLog.warn(msg);
        }
    }

    public static void e(String msg) {
        if(isPrint && msg!=null){
            EvnotecLog.error(msg);
        }
    }

}
