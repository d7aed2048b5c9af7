package com.cyrenex.android.common.util;

public class NmeaLocationConversion {
    /** NMEA "ddmm.mmmm" (or "dddmm.mmmm") to decimal degrees. */
    public static double nmeaToDot(String nmea) {
        double value = Double.parseDouble(nmea);
        int degrees = (int) (value / 100);
        return degrees + (value - degrees * 100) / 60;
    }
}
