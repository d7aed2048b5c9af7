/*
 * Holds the address and name of one receiver kept in Bluetooth's device list. toString gives both
 * for logging.
 */
package com.allarix.qqslcloudtest.entity;

/**
 * A receiver found by a Bluetooth scan.
 */
public class Device {
    private String deviceMac;
    private String deviceName;

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        // A null value prints as the word null inside the quotes.
        return "Device{deviceMac='" + deviceMac + "', deviceName='" + deviceName + "'}";
    }
}
