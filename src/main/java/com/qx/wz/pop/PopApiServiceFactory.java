/*
 * Builds one POPClient from the app key, secret and device id, plus the REST host and port read
 * from WzSdkSwitcher. It then hands out service objects that all send through that one client.
 */
package com.qx.wz.pop;

import android.content.Context;

import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.WzSdkSwitcher;
import com.qx.wz.pop.rpc.apiService.AppService;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.apiService.ServerConfigService;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;

/**
 * The POP open API's services for one app key and device, on the REST host WzSdkSwitcher names.
 */
public class PopApiServiceFactory {
    private final POPClient client;

    /**
     * Private, so instances come only from getInstance.
     */
    private PopApiServiceFactory(POPClient client) {
        this.client = client;
    }

    public static PopApiServiceFactory getInstance(Protocol protocol, String appKey, String appSecret,
            String deviceId, Context context) {
        // Each call builds a new policy and client; the policy keeps its default key type and
        // timeouts.
        POPClientPolicy policy = new POPClientPolicy();
        policy.serverHost = WzSdkSwitcher.getInstance().getRest_host();
        policy.port = WzSdkSwitcher.getInstance().getRest_port();
        policy.appKey = appKey;
        policy.appSecret = appSecret;
        // The protocol's format string becomes the client's protocol, which POPClient copies into
        // each message.
        return new PopApiServiceFactory(new POPClient(policy, deviceId, protocol.getFormat()));
    }

    /**
     * Each getter returns a new service object that shares this factory's client.
     */
    public ShadowService getShadowService() {
        return new ShadowService(client);
    }

    public ServerConfigService getServerConfigService() {
        return new ServerConfigService(client);
    }

    public SdkService getSdkService() {
        return new SdkService(client);
    }

    public AppService getAppService() {
        return new AppService(client);
    }
}
