/*
 * Immutable record of one traffic count, set once through the constructor and read through
 * getters.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * The bytes one station moved in one direction since the last upload.
 */
public class NetworkFlow {
    private final String appKey;
    private final String deviceId;
    /**
     * A primitive long, so this record can't hold a null station id.
     */
    private final long stationId;
    private final long time;
    private final String type;
    /**
     * The byte count is stored as given, with no range check, so zero or negative values pass
     * through.
     */
    private final long flow;
    private final String extras;

    public NetworkFlow(String appKey, String deviceId, long stationId, long time, String type, long flow,
            String extras) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.stationId = stationId;
        this.time = time;
        this.type = type;
        this.flow = flow;
        this.extras = extras;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getStationId() {
        return stationId;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public long getFlow() {
        return flow;
    }

    public String getExtras() {
        return extras;
    }
}
