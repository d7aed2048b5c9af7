/*
 * Base for the data managers that store cloud logs and network-flow counts and upload the flows.
 * initBaseDataService builds the shared flow service, cloud-log service and flow uploader, each
 * from the ServerConfig when one is given and otherwise from the SDK type. Subclasses implement
 * the save and close methods on top of these fields.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.dataservice.service.CloudLogService;
import com.qx.wz.dataservice.service.NetworkFlowService;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.dataservice.upload.NetworkFlowUploader;
import com.qx.wz.pop.rpc.dto.ServerConfig;

public abstract class BaseDataManager {

    /**
     * Null until initBaseDataService runs; its null check also decides whether the uploader is
     * built, so the two are created together.
     */
    protected NetworkFlowService mWzNetworkFlowService;
    protected CloudLogService mWzCloudLogService;
    protected ServerConfig mServerConfig;
    protected NetworkFlowUploader mNetworkFlowUploader;

    /**
     * Repeated calls leave existing services in place, because each one is built only while its
     * field is still null. stationId must not be null, as it is unboxed into the uploader's long
     * parameter.
     */
    protected void initBaseDataService(Context context, String appKey, String appSecret, String deviceID,
            Long stationId, WzSdkType sdkType, ServerConfig serverConfig){

        if (mWzNetworkFlowService == null) {
            if (serverConfig == null) {
                mWzNetworkFlowService = new NetworkFlowService(context, appKey, appSecret, stationId, deviceID, sdkType);
            } else {
                mWzNetworkFlowService = new NetworkFlowService(context, appKey, appSecret, stationId, deviceID, serverConfig);
            }
            // While the manager is open, its flow service counts the REST calls' traffic too.
            PopEventBus.getDefault().register(mWzNetworkFlowService);
            // The uploader sends the flows kept here to the server on its own thread.
            mNetworkFlowUploader = new NetworkFlowUploader(context, appKey, appSecret, stationId, deviceID, serverConfig);
        }
        if (mWzCloudLogService == null) {
            if (serverConfig == null) {
                mWzCloudLogService = new CloudLogService(context, appKey, appSecret, stationId, deviceID, sdkType);
            } else {
                mWzCloudLogService = new CloudLogService(context, appKey, appSecret, stationId, deviceID, serverConfig);

            }
        }
    }

    /**
     * Older form that takes the level as a plain string; each implementation decides whether
     * logTime is used.
     */
    @Deprecated
    public abstract void saveCloudLog(String logLevel, String logContent, long logTime) throws Exception;

    public abstract void saveCloudLog(String tag, CloudLogLevel logLevel, String logContent,long logTime) throws Exception;

    public abstract void saveNetworkFlow(String deviceId, String type, long bytes, String extras) throws Exception;

    public abstract void closeDataManager() throws Exception;

}
