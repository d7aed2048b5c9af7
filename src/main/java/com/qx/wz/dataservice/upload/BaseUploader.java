/*
 * Gives subclasses three collaborators built at construction: the app key's network-flow counts, a
 * ShadowService bound to the REST host, and an upload schedule config. Subclasses decide how
 * scheduleUpload and cancelUpload run.
 */
package com.qx.wz.dataservice.upload;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.service.NetworkFlowService;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.ServerConfig;

/**
 * Base of the uploaders: what they send from (the app key's flow counts), where to (the POP
 * server) and how often (uploadConfig; 60 s without a server config).
 */
public abstract class BaseUploader {
    protected final String appKey;
    protected final NetworkFlowService networkFlowService;
    protected final ShadowService apiClient;
    protected final ServerConfig uploadConfig;

    /**
     * The SDK type name is not used. Passing a null config gives the 60-second default below.
     */
    protected BaseUploader(Context context, String appKey, String appSecret, String deviceId, String sdkTypeName) {
        this(context, appKey, appSecret, deviceId, (ServerConfig) null);
    }

    protected BaseUploader(Context context, String appKey, String appSecret, String deviceId,
            ServerConfig serverConfig) {
        this.appKey = appKey;
        // A NetworkFlowService for this app key reads and writes the same static counts as every
        // other service of that key.
        this.networkFlowService = new NetworkFlowService(context, appKey, appSecret, null, deviceId,
                WzSdkType.ANDROID_RTCM_SDK);
        // The REST host and port are read from WzSdkSwitcher now, so later changes to it don't
        // reach this client.
        this.apiClient = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret, deviceId, context)
                .getShadowService();
        // The default sets only uploadLogSecond to 60; the GGA times and the cloud log level stay
        // 0.
        if (serverConfig == null) {
            serverConfig = new ServerConfig();
            serverConfig.setUploadLogSecond(60);
        }
        this.uploadConfig = serverConfig;
    }

    protected abstract void scheduleUpload();

    protected abstract void cancelUpload();
}
