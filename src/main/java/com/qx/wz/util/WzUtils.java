package com.qx.wz.util;

public class WzUtils {
    /** Sleeps; an interrupt ends the sleep early and stays set. */
    public static void sleepInMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets callers further up the stack still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
