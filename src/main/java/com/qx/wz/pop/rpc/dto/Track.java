/*
 * Immutable description of one SDK run on a device: app key, device, a track id and time, SDK type
 * and version, OS, model, user and extras. Everything is fixed in the constructor, and
 * ShadowService.uploadTrack sends the object as the "track" parameter.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * One run of the SDK on a device, uploaded once when it starts.
 */
public class Track {
    private final String appKey;
    private final String deviceId;
    /**
     * The caller must supply both the id and the time; the constructor stores them without any
     * check.
     */
    private final long trackId;
    private final long time;
    private final String sdkType;
    private final String sdkVersion;
    private final String os;
    private final String osVersion;
    private final String model;
    private final String userId;
    /**
     * Any of the strings may be null; each is stored as given.
     */
    private final String extras;

    public Track(String appKey, String deviceId, long trackId, long time, String sdkType, String sdkVersion,
            String os, String osVersion, String model, String userId, String extras) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.trackId = trackId;
        this.time = time;
        this.sdkType = sdkType;
        this.sdkVersion = sdkVersion;
        this.os = os;
        this.osVersion = osVersion;
        this.model = model;
        this.userId = userId;
        this.extras = extras;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getTime() {
        return time;
    }

    public String getSdkType() {
        return sdkType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModel() {
        return model;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtras() {
        return extras;
    }
}
