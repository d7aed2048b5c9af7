/*
 * Collects location objects in an in-memory list per app key, kept in a static map, so every
 * service built for the same key shares one list. Of the constructor arguments, only the app key
 * is used.
 */
package com.qx.wz.dataservice.service;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device locations of an app key, kept in the process.
 */
public class LocationService {
    private static final Map<String, List<WzOutLocation>> STORE = new ConcurrentHashMap<>();

    private final List<WzOutLocation> locations;

    public LocationService(Context context, String appKey, String appSecret, Long stationId, String deviceId,
            WzSdkType sdkType) {
        // Created at most once per key; the synchronized wrapper lets several threads add at the
        // same time.
        this.locations = STORE.computeIfAbsent(appKey, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public LocationService(Context context, String appKey, String appSecret, Long stationId, String deviceId,
            ServerConfig serverConfig) {
        this(context, appKey, appSecret, stationId, deviceId, (WzSdkType) null);
    }

    public void saveLocation(WzOutLocation location) {
        // Stored by reference, with duplicates and null accepted as they are.
        locations.add(location);
    }

    public List<WzOutLocation> getLocations() {
        // Returns a snapshot copy; later additions don't appear in it.
        return new ArrayList<>(locations);
    }

    /**
     * Does nothing; the list stays in the static map.
     */
    public void close() {
    }
}
