/*
 * Maps each GPS fix-quality level to a fixed integer code and back again; valueOf(int) scans all
 * ten constants for a matching code.
 */
package com.cyrenex.android.common.beans;

public enum GpsFixQuality {
    INVALID(0),
    NORMAL(1),
    DGPS(2),
    PPS(3),
    RTK(4),
    FRTK(5),
    ESTIMATED(6),
    MANUAL(7),
    SIMULATED(8),
    INERTIAL(9);

    private final int value;

    GpsFixQuality(int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    public static GpsFixQuality valueOf(final int value) {
        for (final GpsFixQuality item : GpsFixQuality.values()) {
            if (item.toInt() == value) {
                return item;
            }
        }

        // Reached only when no code matches, e.g. 12: the String lookup then searches for a
        // constant named "12", finds none, and throws IllegalArgumentException.
        return GpsFixQuality.valueOf(String.valueOf(value));
    }
}
