/*
 * Static debug logging front end: while isDebug is true, each call writes to Android's Log and,
 * except d, also hands the text to ULogUtil.writeLog2Sd for the file log. While isDebug is false
 * every method does nothing, so no file is created or written.
 */
package com.cyrenex.android.common.util;

import android.util.Log;

public class Ulog {

    /**
     * ULogUtil.getSdLog reads this flag too, so it must be true before the first file write for a
     * file log to be created.
     */
    public static boolean isDebug = false;

    public static void init() {
        ULogUtil.init();
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e("QX_SERVER", msg);
            ULogUtil.writeLog2Sd(msg);
        }
    }

    /**
     * The tag goes only to logcat: writeLog2Sd(msg) passes an empty tag, so every file entry lands
     * under the qx_rtcm.log key.
     */
    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
            ULogUtil.writeLog2Sd(msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.e(tag, msg, tr);
            ULogUtil.writeLog2Sd(msg);
        }

    }

    /**
     * Logcat only; debug messages never reach the file log.
     */
    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, msg);
            ULogUtil.writeLog2Sd(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
            ULogUtil.writeLog2Sd(msg);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (isDebug) {
            Log.w(tag, tr);
            ULogUtil.writeLog2Sd(tr.getMessage());
        }
    }

    /**
     * The file gets tr.getMessage(), not msg, so msg appears only in logcat.
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.w(tag, msg, tr);
            ULogUtil.writeLog2Sd(tr.getMessage());
        }

    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
            ULogUtil.writeLog2Sd(msg);
        }
    }


}
