/*
 * Uploads a device track or a list of network flows through the shared POPClient, each under its
 * own call name.
 */
package com.qx.wz.pop.rpc.apiService;

import com.cyrenex.android.net.POPClient;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.Track;
import com.qx.wz.pop.rpc.result.Result;

import java.util.List;

/**
 * The device's shadow on the server: its tracks and the traffic it used.
 */
public class ShadowService {
    private final POPClient client;

    public ShadowService(POPClient client) {
        this.client = client;
    }

    /**
     * Not cached. The raw Result comes back unchecked, so callers must test its code, for example
     * through ApiResultUtil.
     */
    public Result uploadTrack(Track track) throws Exception {
        return client.call("shadow.uploadTrack", POPClient.params("track", track), null, Result.class);
    }

    public Result uploadNetworkFlows(List<NetworkFlow> flows) throws Exception {
        return client.call("shadow.uploadNetworkFlows", POPClient.params("flows", flows), null, Result.class);
    }
}
