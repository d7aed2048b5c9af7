/*
 * Severity levels in rising order, each with a numeric value from 0 to 3.
 */
package com.qx.wz.dataservice.common;

public enum CloudLogLevel {
    DEBUG(0), INFO(1), WARN(2), ERROR(3);

    private final int value;

    CloudLogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
