/*
 * Formats timestamps with SimpleDateFormat patterns and keeps an SDK clock. The clock captures the
 * wall time once, then advances it by System.nanoTime differences, so it moves steadily even if
 * the system clock changes later. resetTime clears both start values so the next read captures
 * them again.
 */
package com.cyrenex.android.common.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description 时间格式辅助工具类
 */
public class TimeUtil {
    // 时间戳常用格式
    public static final String YEARTIME = "yyyy_MM_dd";
    public static final String HOURTIME = "HH_mm_ss";
    // 日志记录用的精确时间格式
    public static final String NANOTIME = "yyyy/MM/dd HH:mm.ss.SS";

    public static String getNowTime(String format) {
        return getTime(format, getNowTime());
    }

    public static String getTime(String format, long time) {
        if (TextUtils.isEmpty(format)) {
            return null;
        }

        // Makes a new formatter for each call, in the default locale and time zone.
        SimpleDateFormat f = new SimpleDateFormat(format);
        Date d = new Date(time);

        return f.format(d);
    }

    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    /**
     * -1 marks a start value not yet captured. Both are set lazily, separately and without
     * locking.
     */
    private static long sdkBeginTime = -1;
    private static long sdkBeginNanoTime = -1;


    public static long getSDKBeginSystemTime() {
        if (sdkBeginTime < 0) {
            sdkBeginTime = System.currentTimeMillis();
        }
        return sdkBeginTime;
    }

    public static long getSDKBeginNanoTime() {
        if (sdkBeginNanoTime < 0) {
            sdkBeginNanoTime = System.nanoTime();
        }
        return sdkBeginNanoTime;
    }

    public static long getSDKSystemTime() {
        long nowTime = System.nanoTime();
        // Example: a start of 1,000,000 ms and 2,500,000,000 ns elapsed give 1,002,500. On the
        // very first call nowTime is read before the start nanos, so the small negative difference
        // divides to 0.
        return getSDKBeginSystemTime() + (nowTime - getSDKBeginNanoTime()) / 1000000;
    }

    public static void resetTime() {
        sdkBeginNanoTime = -1;
        sdkBeginTime = -1;
    }
}
