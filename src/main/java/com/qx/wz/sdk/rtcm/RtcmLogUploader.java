/*
 * Builds log records stamped with app, device and time details, and uploads them in the background
 * through the REST app service. addLog appends each record to a shared synchronized queue and
 * submits this object to a cached thread pool. Each run then takes the oldest queued record and
 * sends it, so one upload task is submitted per added log. Uploads may run at the same time, so
 * the order in which they finish is not fixed.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;
import android.os.Build;

import com.cyrenex.android.common.util.PublicLib;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.SdkLogInfo;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RtcmLogUploader implements Runnable {
    private ExecutorService executor;

    private List<SdkLogInfo> logQueue;
    private PopApiServiceFactory popApiServiceFactory;
    private String appKey;
    private Context context;
    long ntripLogTime;
    long ntripUserId;

    public RtcmLogUploader(String appKey, String secretKey, Context context) {
        this.context = context;
        this.appKey = appKey;
        ntripLogTime = 0;
        executor = Executors.newCachedThreadPool();
        // The list is shared between callers of addLog and pool threads. The explicit synchronized
        // blocks lock on this same list.
        logQueue = Collections.synchronizedList(new LinkedList());
        popApiServiceFactory = PopApiServiceFactory.getInstance(Protocol.REST, appKey, secretKey,
                "testDeviceId", context);
    }

    public final void addLog(String deviceId, String logType, String logContent,
                             String extras) {
        SdkLogInfo sdkLogInfo = new SdkLogInfo();
        // The local time is stored as its digits read as one 14-digit long. formatTime returns 0
        // if formatting or parsing fails.
        sdkLogInfo.setLogTime(formatTime("yyyyMMddHHmmss"));
        sdkLogInfo.setDeviceId(deviceId);
        sdkLogInfo.setAppKey(appKey);
        sdkLogInfo.setAppPackName(PublicLib.getAppPackageName(context));
        sdkLogInfo.setAppVersion(PublicLib.getVersionName(context));
        sdkLogInfo.setDeviceSysVersion("Android" + android.os.Build.VERSION.RELEASE);
        sdkLogInfo.setModel((android.os.Build.MODEL == null) ? "" : android.os.Build.MODEL);
        sdkLogInfo.setLogType(logType);
        sdkLogInfo.setLogContent(logContent);
        // With ntripLogTime at 0 and extras "abc", this gives "ntrip=0,rtcm abc".
        sdkLogInfo.setExtras("ntrip=" + ntripLogTime + ",rtcm " + extras);

        synchronized (logQueue) {
            logQueue.add(sdkLogInfo);
        }
        // Each submitted task uploads one queued entry, which is not necessarily the one added
        // here.
        executor.execute(this);
    }

    // Uploads the oldest queued log entry; failures (including an empty queue) are ignored.
    @Override
    public final void run() {
        try {
            SdkLogInfo sdkLogInfo = null;

            synchronized (logQueue) {
                // On an empty list this throws IndexOutOfBoundsException, which the catch below
                // absorbs.
                sdkLogInfo = logQueue.remove(0);
            }

            if (sdkLogInfo != null) {
                popApiServiceFactory.getAppService().addAppLogInfo(sdkLogInfo);
            }
        } catch (Exception ignored) {
        }
    }

    private static long formatTime(String formatStr) {
        try {
            return Long.parseLong(new SimpleDateFormat(formatStr).format(new Date()));
        } catch (Exception ignored) {
        }
        return 0;
    }
}
