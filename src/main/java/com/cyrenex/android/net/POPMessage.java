package com.cyrenex.android.net;

import java.util.Map;

/**
 * One call of the POP open API: its name, its parameters and how its answer may be cached.
 */
public class POPMessage {
    /**
     * This default matches Protocol.REST's format. POPClient.call always overwrites it.
     */
    public String protocol = "rest";
    public String name;
    public Map<String, Object> params;
    /** Above 0, the answer is cached under cacheKey. */
    public int cacheType;
    public String cacheKey;
    public POPClientPolicy policy;
    public POPClient client;

    /**
     * client must be set first, or this throws NullPointerException.
     */
    public String deviceId() {
        return client.deviceId;
    }
}
