/*
 * Single-instance data manager that adds a location service to the base flow and cloud-log
 * services. The static getter builds the instance on its first call and returns that same instance
 * afterwards, ignoring any later arguments. closeDataManager stops the uploader, closes all three
 * services and clears the instance, so the next getter call builds a fresh manager from new
 * arguments.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.service.LocationService;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Date;

public class ChipDiffDataManager extends BaseDataManager{

    /**
     * Shared instance, guarded by the synchronized getter and reset to null by closeDataManager.
     */
    private static ChipDiffDataManager mChipDiffDataManager = null;

    private LocationService mWzLocationService;
    private Context mContext;
    private String mAppKey;

    private ChipDiffDataManager(Context context, String appKey, String appSecret, String deviceID,
            Long stationId, WzSdkType wzSdkType, ServerConfig serverConfig) {

        mContext = context;

        mAppKey = appKey;
        // Kept for the level filter in saveCloudLog; null means no filtering.
        mServerConfig = serverConfig;

        initDataService(context, appKey, appSecret, deviceID, stationId, wzSdkType, serverConfig);
    }

    public static synchronized ChipDiffDataManager getChipDiffDataManager(Context context,
            String appKey, String appSecret, String deviceID, Long stationId,
            WzSdkType wzSdkType, ServerConfig serverConfig) {

        if (mChipDiffDataManager == null) {
            mChipDiffDataManager = new ChipDiffDataManager(context, appKey,
                    appSecret, deviceID, stationId, wzSdkType, serverConfig);
        }
        return mChipDiffDataManager;
    }

    public void saveLocation(WzOutLocation location) throws Exception{

        mWzLocationService.saveLocation(location);

    }

    /**
     * logTime is not passed on; the level string is stored as given.
     */
    @Override
    public void saveCloudLog(String logLevel, String logContent, long logTime) throws Exception {

        mWzCloudLogService.saveLog(logLevel, logContent);
    }

    /**
     * Like the deprecated form, but it forwards loggingDate to the log service; logTime is again
     * unused.
     */
    public void saveCloudLog(String logLevel, String logContent, long logTime, Date loggingDate)throws Exception{

        mWzCloudLogService.saveLog(logLevel, logContent, loggingDate);
    }

    @Override
    public void saveCloudLog(String tag, CloudLogLevel logLevel, String logContent,long logTime)throws Exception {

        // Only logs whose level value is at least the server's configured upload level are stored;
        // a null level is dropped. A manager built without a ServerConfig stores every level.
        if(logLevel != null && (mServerConfig == null || logLevel.getValue() >= mServerConfig.getCloudLogUploadLevel())) {
            // The enum constant's name becomes the level string, so both saveCloudLog forms end in
            // the same saveLog call.
            mWzCloudLogService.saveLog(logLevel.name(), logContent);
        }
    }

    @Override
    public void saveNetworkFlow(String deviceId, String type, long bytes, String extras) throws Exception {

        mWzNetworkFlowService.saveNetworkFlow(deviceId, type, bytes, extras);
    }

    @Override
    public void closeDataManager() throws Exception{

        // The uploader is stopped first so its worker thread gets no further scheduled runs
        // against the flow service that is closed next.
        mNetworkFlowUploader.stop();
        mWzNetworkFlowService.close();
        mWzCloudLogService.close();
        mWzLocationService.close();

        // Clearing the static instance lets the getter build a new manager; this one should not be
        // used afterwards, because its services are closed.
        mChipDiffDataManager = null;
    }

    protected void initDataService(Context context, String appKey, String appSecret, String deviceID,
            Long stationId, WzSdkType sdkType, ServerConfig serverConfig){

        initBaseDataService(context, appKey, appSecret, deviceID, stationId, sdkType, serverConfig);
        // Built only once per manager, matching the null guards on the base services.
        if (mWzLocationService == null) {
            if (serverConfig == null) {
                mWzLocationService = new LocationService(context, appKey, appSecret, stationId, deviceID, sdkType);
            } else {
                mWzLocationService = new LocationService(context, appKey, appSecret, stationId, deviceID, serverConfig);

            }
        }
    }

}
