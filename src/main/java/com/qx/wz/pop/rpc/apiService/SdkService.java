package com.qx.wz.pop.rpc.apiService;

import com.cyrenex.android.net.POPClient;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.result.NtripAccountResult;

/**
 * Lends a device an NTRIP account of the paid correction service, or says why not.
 */
public class SdkService {
    private final POPClient client;

    public SdkService(POPClient client) {
        this.client = client;
    }

    /** A call that fails on its way throws a WzException with code -1, a system error. */
    public NtripAccountResult acquireDsk(String deviceId, String deviceType) throws WzException {
        // Any exception, a WzException included, becomes code -1 with its message; a null message
        // becomes the text "null". The Result's code is not checked here.
        try {
            return client.call("sdk.acquireDsk", POPClient.params("deviceId", deviceId, "deviceType", deviceType),
                    null, NtripAccountResult.class);
        } catch (Exception e) {
            throw new WzException(-1, String.valueOf(e.getMessage()));
        }
    }
}
