package com.qx.wz.dataservice.service;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.LogEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the bytes each station moved, per flow type, for an app key, until they are uploaded.
 * The counts are kept in the process, so every service of the same app key sees the same counts.
 */
public class NetworkFlowService {
    /**
     * Maps app key to station id to flow type to a byte count.
     */
    private static final Map<String, Map<Long, Map<String, Long>>> STORE = new ConcurrentHashMap<>();

    private final Map<Long, Map<String, Long>> flows;
    private final Long stationId;

    public NetworkFlowService(Context context, String appKey, String appSecret, Long stationId, String deviceId,
            WzSdkType sdkType) {
        this.flows = STORE.computeIfAbsent(appKey, k -> new ConcurrentHashMap<>());
        this.stationId = stationId;
    }

    public NetworkFlowService(Context context, String appKey, String appSecret, Long stationId, String deviceId,
            ServerConfig serverConfig) {
        this(context, appKey, appSecret, stationId, deviceId, (WzSdkType) null);
    }

    /** Adds bytes to this service's station for the flow type. */
    public void saveNetworkFlow(String deviceId, String type, long bytes, String extras) {
        // merge adds to an existing count, and the first bytes of a type start it. For example, IN
        // 100 then IN 50 gives IN 150. deviceId and extras are not stored.
        flows.computeIfAbsent(stationId, k -> new ConcurrentHashMap<>()).merge(type, bytes, Long::sum);
    }

    /** A REST call's volume, posted by NetworkFlowStat as "IN,bytes" or "OUT,bytes", while registered. */
    @Subscribe
    public void onEvent(LogEvent event) {
        // Only type 11 carries a volume; other events are ignored. A message without a comma, or
        // with a count that is not a number, throws.
        if (event.getType() == 11) {
            String[] volume = event.getMessage().split(",");
            saveNetworkFlow(null, volume[0], Long.parseLong(volume[1]), null);
        }
    }

    /**
     * Returns a copy of the station ids counted so far.
     */
    public List<Long> getStationIds() {
        return new ArrayList<>(flows.keySet());
    }

    public long getFlow(long stationId, String type) {
        Map<String, Long> station = flows.get(stationId);
        // A missing station or type counts as 0.
        return station == null ? 0 : station.getOrDefault(type, 0L);
    }

    public void deleteFlows(long stationId) {
        // Drops all of the station's counts at once.
        flows.remove(stationId);
    }

    public void close() {
        // This only unregisters. The counts stay in STORE for other services of the same app key.
        PopEventBus.getDefault().unregister(this);
    }
}
