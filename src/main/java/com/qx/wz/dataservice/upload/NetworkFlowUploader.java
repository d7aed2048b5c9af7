/*
 * Uploads per-station network traffic counts at a fixed interval on a dedicated HandlerThread.
 * Each constructor starts the thread and, when uploading is enabled in InternalConfig, posts the
 * first UploadTask; the task then reposts itself after every run until stop is called. A run reads
 * the four traffic counters of this uploader's station from the flow service and uploads the
 * positive ones as one batch. It deletes that station's stored flows only after the upload result
 * has been checked.
 */
package com.qx.wz.dataservice.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.ApiResultUtil;
import com.qx.wz.util.internal.config.InternalConfig;

import java.util.ArrayList;
import java.util.List;

public final class NetworkFlowUploader extends BaseUploader {
    /**
     * Static, so every uploader shares it; each record built overwrites it, and it ends up holding
     * the last one created.
     */
    private static NetworkFlow lastFlow;
    private long stationId;
    private String deviceId;
    private Handler handler;
    private UploadTask uploadTask;
    private HandlerThread workerThread;
    /**
     * Set only by stop; the task checks it before uploading and again before reposting itself.
     */
    private boolean stopped;

    public NetworkFlowUploader(Context context, String appKey, String appSecret,
            long stationId, String deviceId, WzSdkType sdkType) {
        super(context, appKey, appSecret, deviceId, sdkType.name());
        this.stationId = stationId;
        this.deviceId = deviceId;

        // The two constructors differ only in how the base class is configured. This worker thread
        // keeps running until stop quits its looper.
        this.workerThread = new HandlerThread("WzNetworkFlowUploader");
        workerThread.start();
        this.handler = new Handler(workerThread.getLooper());
        this.uploadTask = new UploadTask();

        if (InternalConfig.getInstance().isUploadEnabled()) {
            scheduleUpload();
        }
    }

    public NetworkFlowUploader(Context context, String appKey, String appSecret, long stationId,
            String deviceId, ServerConfig serverConfig) {
        super(context, appKey, appSecret, deviceId, serverConfig);
        this.stationId = stationId;
        this.deviceId = deviceId;

        this.workerThread = new HandlerThread("WzNetworkFlowUploader");
        workerThread.start();
        this.handler = new Handler(workerThread.getLooper());
        this.uploadTask = new UploadTask();

        if (InternalConfig.getInstance().isUploadEnabled()) {
            scheduleUpload();
        }
    }

    @Override
    protected final void scheduleUpload() {
        if (uploadTask != null) {
            handler.removeCallbacks(uploadTask);
            // Removing the task first keeps at most one upload pending. The interval is in
            // seconds, so a value of 30 becomes a 30000 ms delay.
            handler.postDelayed(uploadTask, uploadConfig.getUploadLogSecond() * 1000L);
        }
    }

    @Override
    protected final void cancelUpload() {
        if (handler != null) {
            handler.removeCallbacks(uploadTask);
        }
    }

    public final void stop() {
        stopped = true;
        if (handler != null) {
            // Clears every pending task and message, then quits the looper so the worker thread
            // ends.
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
    }

    /**
     * 上传网络流量的定时任务
     */
    final public class UploadTask implements Runnable {
        private NetworkFlowUploader owner = NetworkFlowUploader.this;

        @Override
        public final void run() {
            // A station id of 0 means nothing is uploaded, but the task still reposts itself
            // below.
            if (0l != owner.stationId) {
                if (!owner.stopped) {
                    try {

                        List<Long> stations = owner.networkFlowService.getStationIds();
                        if (stations.size() > 0) {
                            List<NetworkFlow> flows = new ArrayList<NetworkFlow>();
                            for (long stationId : stations) {
                                //仅上传当前登录的基站流量
								if(stationId == owner.stationId) {					
									long flow;
									// One timestamp is taken per station, so all records built in
									// a run carry the same time.
									long flowTime = System.currentTimeMillis();
						            flow = owner.networkFlowService.getFlow(stationId,
						                    NetworkFlowType.IN_NTRIP.name());
						            // Counters of zero or less produce no record; for example,
						            // IN_NTRIP at 0 and IN at 512 yield a single IN record of 512.
						            if (flow > 0) {
                                        lastFlow = new NetworkFlow(owner.appKey, owner.deviceId, stationId,
                                                                                                    flowTime, NetworkFlowType.IN_NTRIP.name(), flow, null);
                                        flows.add(lastFlow);
						            }
						            flow = owner.networkFlowService.getFlow(stationId,
						                    NetworkFlowType.OUT_NTRIP.name());
						            if (flow > 0) {
                                        lastFlow = new NetworkFlow(owner.appKey, owner.deviceId, stationId,
                                                                            flowTime, NetworkFlowType.OUT_NTRIP.name(), flow, null);
						                flows.add(lastFlow);
                                    }
						            flow = owner.networkFlowService.getFlow(stationId,
						                    NetworkFlowType.IN.name());
						            if (flow > 0) {
                                        lastFlow = new NetworkFlow(owner.appKey, owner.deviceId, stationId,
                                                                                flowTime, NetworkFlowType.IN.name(), flow, null);
                                        flows.add(lastFlow);
						            }
						            flow = owner.networkFlowService.getFlow(stationId,
						                    NetworkFlowType.OUT.name());
						            if (flow > 0) {
                                        lastFlow = new NetworkFlow(owner.appKey, owner.deviceId, stationId,
                                                                                    flowTime, NetworkFlowType.OUT.name(), flow, null);
						                flows.add(lastFlow);
                                    }
								}
                            }

                            // When no counter is positive, nothing is sent and nothing is deleted.
                            if (flows.size() > 0) {
                                // 批量上传流量日志
                                Result result = owner.apiClient.uploadNetworkFlows(flows);
                                Ulog.d("WzNetworkFlowUploader", result.getCode() + "_" + result.getMessage());
                                // If this throws, control jumps to the catch blocks below and the
                                // station's stored flows are not deleted.
                                ApiResultUtil.checkApiResult(result);

                                // 删除各基站已记录的流量日志
                                for (long stationId : stations) {
                                    // only the uploaded station's flows
                                    if (stationId == owner.stationId) {
                                        // Deletion runs only after the whole batch has been
                                        // accepted, and only for the same station whose counters
                                        // were read.
                                        owner.networkFlowService.deleteFlows(stationId);
                                    }
                                }
                            }
                        }
                    }
                    catch (WzException e) {
                        // Upload failures are only reported as debug events; the run still reaches
                        // the reposting code.
                        PopEventBus.debug("report log to server failed. " + e.getCode() + "-" + e.getMessage());
                    }
                    catch (Exception e) {
                        PopEventBus.debug("report device location to server failed.", e);
                    }
                }
            }

            // Reposting happens after every run, whatever the outcome, until stopped is set.
            // Removing first avoids a second pending copy if scheduleUpload posted one meanwhile.
            owner.handler.removeCallbacks(owner.uploadTask);
            if (!owner.stopped) {
                owner.handler.postDelayed(owner.uploadTask, owner.uploadConfig.getUploadLogSecond() * 1000L);
            }
        }
    }
}
