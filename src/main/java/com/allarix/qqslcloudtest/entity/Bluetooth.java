/*
 * A plain mutable record of the receiver state, shared through Control. Other code writes its
 * fields as readings arrive, and screens read them. For example, AMapActivity reads the position,
 * elevation, satellite count and speed once a second, and it writes elevation_gps and
 * isBluetoothConnected_gps when the phone's GPS is chosen. getJson serializes the fields with
 * Gson's default naming, so the page sees the Java field names as keys.
 */
package com.allarix.qqslcloudtest.entity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The Beidou receiver as the app knows it: connection, power, signal, fix (GCJ-02) and the devices
 * the last scan found. getJson gives it to the page.
 */
public class Bluetooth {
    /**
     * Starts non-null, unlike name, so it appears in getJson's output even before any device is
     * chosen.
     */
    private String mac = "";
    private String name;
    private int status;
    private boolean isBluetoothConnected;
    /**
     * AMapActivity sets this true when the user picks the phone's GPS. Together with
     * isBluetoothConnected, it decides whether that screen offers the phone's GPS again.
     */
    private boolean isBluetoothConnected_gps;
    private boolean isServiceWorking;
    private int electricity;
    private int signal;
    private double longitude;
    private double latitude;
    private double elevation;
    /**
     * The phone's altitude in metres, written by AMapActivity's location listener. The receiver's
     * reading stays in elevation.
     */
    private double elevation_gps;
    private double difference;
    private int model;
    /**
     * speed and number feed the elevation smoothing in AMapActivity, which also shows number as
     * the satellite count.
     */
    private double speed;
    private int number;
    private double accuracy;
    /**
     * Starts as an empty list, so getJson writes [] instead of leaving the key out before any
     * scan.
     */
    private List<Device> deviceList = new ArrayList<>();

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isBluetoothConnected() {
        return isBluetoothConnected;
    }

    public void setIsBluetoothConnected(boolean isBluetoothConnected) {
        this.isBluetoothConnected = isBluetoothConnected;
    }

    public boolean isBluetoothConnected_gps() {
        return isBluetoothConnected_gps;
    }

    public void setIsBluetoothConnected_gps(boolean isBluetoothConnected_gps) {
        this.isBluetoothConnected_gps = isBluetoothConnected_gps;
    }

    public boolean isServiceWorking() {
        return isServiceWorking;
    }

    public void setIsServiceWorking(boolean isServiceWorking) {
        this.isServiceWorking = isServiceWorking;
    }

    public int getElectricity() {
        return electricity;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public double getElevation_gps() {
        return elevation_gps;
    }

    public void setElevation_gps(double elevation_gps) {
        this.elevation_gps = elevation_gps;
    }

    public double getDifference() {
        return difference;
    }

    public void setDifference(double difference) {
        this.difference = difference;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it also appear here and
     * in getJson.
     */
    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
    }

    public String getJson() {
        // Builds a new Gson on each call, so the output reflects the fields at that moment. Null
        // fields, such as name before it is set, are left out of the JSON.
        return new Gson().toJson(this);
    }
}
