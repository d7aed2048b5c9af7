package com.cyrenex.android.net;

/**
 * Where and how a POP call is sent: server, port, the key it is signed with, timeouts in ms.
 */
public class POPClientPolicy {
    public String serverHost;
    public int port;
    public String keytype = "appkey";
    public String appKey;
    public String appSecret;
    /**
     * Timeouts are 20 s to read and 10 s to connect.
     */
    public int readTimeout = 20 * 1000;
    public int connTimeout = 10 * 1000;
    /** True skips a fresh cached value and asks the server again. */
    public boolean refreshCache;
}
