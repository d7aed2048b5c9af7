/*
 * Holds one process-wide set of server addresses: the NTRIP caster's host, port, mountpoint and
 * format, and the REST host and port. Readers take the values at the moment they ask for them.
 * PopApiServiceFactory.getInstance, for example, copies the REST host and port into each new
 * policy, so a later setter call changes only factories built afterwards.
 */
package com.cyrenex.android.net;

/**
 * Where the library's servers are: the NTRIP caster it streams corrections from, and the REST host
 * of the open API. A run points the library at other servers through the setters.
 */
public class WzSdkSwitcher {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final WzSdkSwitcher INSTANCE = new WzSdkSwitcher();

    private int configType = 0;
    private String default_host = "ntrip.caster.example";
    private int default_port = 2101;
    private String default_mountpoint = "RTCM32_GGB";
    private String default_format = "RTCM32";
    private String rest_host = "openapi.example";
    private int rest_port = 443;

    private WzSdkSwitcher() {
    }

    public static WzSdkSwitcher getInstance() {
        return INSTANCE;
    }

    public int getConfigType() {
        return configType;
    }

    public void setConfigType(int configType) {
        this.configType = configType;
    }

    public String getDefault_host() {
        return default_host;
    }

    public void setDefault_host(String default_host) {
        this.default_host = default_host;
    }

    public int getDefault_port() {
        return default_port;
    }

    public void setDefault_port(int default_port) {
        this.default_port = default_port;
    }

    public String getDefault_mountpoint() {
        return default_mountpoint;
    }

    public void setDefault_mountpoint(String default_mountpoint) {
        this.default_mountpoint = default_mountpoint;
    }

    /**
     * There is no setter, so the format always keeps its initial value.
     */
    public String getDefault_format() {
        return default_format;
    }

    public String getRest_host() {
        return rest_host;
    }

    public void setRest_host(String rest_host) {
        this.rest_host = rest_host;
    }

    public int getRest_port() {
        return rest_port;
    }

    public void setRest_port(int rest_port) {
        this.rest_port = rest_port;
    }
}
