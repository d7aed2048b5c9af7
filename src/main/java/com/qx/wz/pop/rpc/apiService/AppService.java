/*
 * Sends one SdkLogInfo to the app log as the parameter "log", without caching, and returns the
 * server's Result without checking its code.
 */
package com.qx.wz.pop.rpc.apiService;

import com.cyrenex.android.net.POPClient;
import com.qx.wz.pop.rpc.dto.SdkLogInfo;
import com.qx.wz.pop.rpc.result.Result;

/**
 * The app log of the server.
 */
public class AppService {
    private final POPClient client;

    public AppService(POPClient client) {
        this.client = client;
    }

    public Result addAppLogInfo(SdkLogInfo logInfo) throws Exception {
        return client.call("app.addAppLogInfo", POPClient.params("log", logInfo), null, Result.class);
    }
}
