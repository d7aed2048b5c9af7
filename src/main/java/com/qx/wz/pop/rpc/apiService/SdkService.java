package com.qx.wz.pop.rpc.apiService;

import com.cyrenex.android.net.POPClient;
import com.qx.wz.pop.rpc.result.NtripAccountResult;

/**
 * Lends a device an NTRIP account of the paid correction service, or says why not.
 */
public class SdkService {
    private final POPClient client;

    public SdkService(POPClient client) {
        this.client = client;
    }

    public NtripAccountResult acquireDsk(String deviceId, String deviceType) throws Exception {
        return client.call("sdk.acquireDsk", POPClient.params("deviceId", deviceId, "deviceType", deviceType),
                null, NtripAccountResult.class);
    }
}
