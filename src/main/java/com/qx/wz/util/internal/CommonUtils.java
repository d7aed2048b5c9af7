package com.qx.wz.util.internal;

import java.util.concurrent.atomic.AtomicInteger;

public class CommonUtils {
    private static final AtomicInteger sequence = new AtomicInteger();

    /** A new id each call: the time in ms and a sequence number below 1000. */
    public static long generateTrackId() {
        // At 5000 ms with sequence 1234 this gives 5000 * 1000 + 234 = 5000234.
        return System.currentTimeMillis() * 1000 + sequence.getAndIncrement() % 1000;
    }
}
