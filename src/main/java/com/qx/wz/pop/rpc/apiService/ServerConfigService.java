package com.qx.wz.pop.rpc.apiService;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.net.POPClient;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.ApiResultUtil;

/**
 * The settings the server holds for an app key; the answer is cached as long as the server says.
 */
public class ServerConfigService {
    private final POPClient client;

    public ServerConfigService(POPClient client) {
        this.client = client;
    }

    public <T> T getConfigByAllConditions(String deviceId, String appKey, String sdkType, Class<T> type)
            throws Exception {
        Result result = client.call("config.getConfigByAllConditions",
                POPClient.params("deviceId", deviceId, "appKey", appKey, "sdkType", sdkType),
                "config:" + appKey + ":" + sdkType, Result.class);
        ApiResultUtil.checkApiResult(result);
        // A null result or a non-zero code throws before data is read. data must be a fastjson
        // JSON value.
        return JSON.toJavaObject((JSON) result.getData(), type);
    }
}
