/*
 * Appends log lines to an in-memory list per app key, held in a static map. Every service built
 * for the same key writes to and reads from the same list. Only the app key is used; the other
 * constructor arguments are ignored.
 */
package com.qx.wz.dataservice.service;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud log of an app key, kept in the process as "time level content" lines.
 */
public class CloudLogService {
    private static final Map<String, List<String>> STORE = new ConcurrentHashMap<>();

    private final List<String> logs;

    public CloudLogService(Context context, String appKey, String appSecret, Long stationId, String deviceId,
            WzSdkType sdkType) {
        // computeIfAbsent on the ConcurrentHashMap creates the list at most once per key, even
        // when services are built concurrently.
        this.logs = STORE.computeIfAbsent(appKey, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public CloudLogService(Context context, String appKey, String appSecret, Long stationId, String deviceId,
            ServerConfig serverConfig) {
        this(context, appKey, appSecret, stationId, deviceId, (WzSdkType) null);
    }

    public void saveLog(String level, String content) {
        saveLog(level, content, new Date());
    }

    public void saveLog(String level, String content, Date time) {
        // A null time falls back to now. For example, time 5000 ms, level "WARN" and content "x"
        // give the line "5000 WARN x".
        logs.add((time == null ? new Date() : time).getTime() + " " + level + " " + content);
    }

    public List<String> getLogs() {
        // Returns a copy, so callers can't change the shared list, and later writes don't show up
        // in it.
        return new ArrayList<>(logs);
    }

    /**
     * Does nothing; the list stays in the static map for the rest of the process.
     */
    public void close() {
    }
}
