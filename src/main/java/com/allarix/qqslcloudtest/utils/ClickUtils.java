package com.allarix.qqslcloudtest.utils;

import android.os.SystemClock;

public class ClickUtils {
    private static final long MIN_INTERVAL = 1000;
    private static long lastClick = -MIN_INTERVAL;

    /** True when the click may go ahead: a second has passed since the last one that went ahead. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick >= MIN_INTERVAL) {
            lastClick = now;
            return true;
        }
        return false;
    }
}
