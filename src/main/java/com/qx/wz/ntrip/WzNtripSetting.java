/*
 * Holds the parameters NtripClient reads for each connection: host, port and mountpoint for the
 * socket and request line, plus SDK and signing values sent as headers. Constructors either take
 * explicit values or fill host, port, mountpoint and format from the WzSdkSwitcher singleton's
 * defaults. The fields are mutable, and NtripClient calls the getters on every attempt, so a
 * change takes effect at the next reconnect. NtripSettingBuilder starts from the defaults, sets a
 * few header fields, and build() returns a copy so that later builder calls leave earlier results
 * unchanged.
 */
package com.qx.wz.ntrip;

import com.cyrenex.android.net.WzSdkSwitcher;

/**
 *   创建NTRIP链接实体类, 基础构造类
 *
 */
public class WzNtripSetting {

    private String host; //ntrip服务器地址
    private int port; //服务器端口
    private String mountpoint; //基站挂载
    private String format; //格式
    private String user; //用户名
    private String password; //密码
    private long ntripUserId;
    /**
     * Sent as the Sdk-Type request header.
     */
    private String sdkType;
    /**
     * Sent as the Sdk-Version request header.
     */
    private String sdkVersion;

    /**
     * Copied and printed; true only through the deprecated constructor or the setter.
     */
    private boolean mStartThirdSetting = false;

    /**
     * These m-prefixed strings are sent unchanged as the ClientId, ServiceInfo, DeviceInfo,
     * ClientInfo, AccountInfo, TimeStamp and Signature headers; a null one is sent as the text
     * null.
     */
    private String mClientId;
    private String mServiceInfo;
    private String mDeviceInfo;
    private String mClientInfo;
    private String mAccountInfo;
    private String mTimeStamp;
    private String mSignature;

    /**
     * The target comes from WzSdkSwitcher; user, password and all header fields stay null, and
     * ntripUserId is 0.
     */
    public WzNtripSetting() {
        this.host = WzSdkSwitcher.getInstance().getDefault_host();
        this.port = WzSdkSwitcher.getInstance().getDefault_port();

        this.mStartThirdSetting = false;
        this.mountpoint = WzSdkSwitcher.getInstance().getDefault_mountpoint();
        this.format = WzSdkSwitcher.getInstance().getDefault_format();
    }

    /**
     * Used only by build(); copies every field, including object references.
     */
    private WzNtripSetting(WzNtripSetting setting) {
        this.host = setting.host;
        this.port = setting.port;
        this.mountpoint = setting.mountpoint;
        this.format = setting.format;

        this.user = setting.user;
        this.password = setting.password;
        this.ntripUserId = setting.ntripUserId;
        this.sdkType = setting.sdkType;
        this.sdkVersion = setting.sdkVersion;
        this.mStartThirdSetting = setting.mStartThirdSetting;

        this.mClientId = setting.mClientId;
        this.mServiceInfo = setting.mServiceInfo;
        this.mDeviceInfo = setting.mDeviceInfo;
        this.mClientInfo = setting.mClientInfo;
        this.mAccountInfo = setting.mAccountInfo;
        this.mTimeStamp = setting.mTimeStamp;
        this.mSignature = setting.mSignature;
    }

    /**
     * Explicit target without credentials; every header field stays null.
     */
    public WzNtripSetting(String host, int port, String mountpoint, String format) {
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;

        this.mStartThirdSetting = false;
    }

    /**
     * Also sets user and password; header fields still stay null.
     */
    public WzNtripSetting(String host, int port, String mountpoint, String format, String user, String password) {
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;
        this.user = user;
        this.password = password;

        this.mStartThirdSetting = false;
    }

    /**
     * 带全部连接参数及mStartThirdSetting标志的构造函数
     */
    @Deprecated
    public WzNtripSetting(String host, int port, String mountpoint, String format, String user, String password, boolean mStartThirdSetting) {
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;
        this.user = user;
        this.password = password;

        // The only constructor that can set mStartThirdSetting to true.
        this.mStartThirdSetting = mStartThirdSetting;
    }

    /**
     * 使用默认服务器地址和端口; 挂载点为空时使用默认挂载点
     * @param mountpoint 基站挂载
     * @param format 格式
     */
    public WzNtripSetting(String mountpoint, String format) {
        this.host = WzSdkSwitcher.getInstance().getDefault_host();
        this.port = WzSdkSwitcher.getInstance().getDefault_port();

        this.mStartThirdSetting = false;

        this.mountpoint = mountpoint;
        this.format = format;

        // Only the mountpoint falls back to a default. For example, ("", f) gives the default
        // mountpoint with format f, while a null format stays null.
        if (this.mountpoint == null || this.mountpoint.length() <= 0) {
            this.mountpoint = WzSdkSwitcher.getInstance().getDefault_mountpoint();
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * Setters change the object in place, and a running NtripClient picks the new values up at its
     * next connection attempt.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public void setMountpoint(String mountpoint) {
        this.mountpoint = mountpoint;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public boolean ismStartThirdSetting() {
        return mStartThirdSetting;
    }

    public void setmStartThirdSetting(boolean mStartThirdSetting) {
        this.mStartThirdSetting = mStartThirdSetting;
    }

    public String getmClientId() {
        return mClientId;
    }

    public void setmClientId(String mClientId) {
        this.mClientId = mClientId;
    }

    public String getmServiceInfo() {
        return mServiceInfo;
    }

    public void setmServiceInfo(String mServiceInfo) {
        this.mServiceInfo = mServiceInfo;
    }

    public String getmDeviceInfo() {
        return mDeviceInfo;
    }

    public void setmDeviceInfo(String mDeviceInfo) {
        this.mDeviceInfo = mDeviceInfo;
    }

    public String getmClientInfo() {
        return mClientInfo;
    }

    public void setmClientInfo(String mClientInfo) {
        this.mClientInfo = mClientInfo;
    }

    public String getmAccountInfo() {
        return mAccountInfo;
    }

    public void setmAccountInfo(String mAccountInfo) {
        this.mAccountInfo = mAccountInfo;
    }

    public String getmTimeStamp() {
        return mTimeStamp;
    }

    public void setmTimeStamp(String mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    public String getmSignature() {
        return mSignature;
    }

    public void setmSignature(String mSignature) {
        this.mSignature = mSignature;
    }

    @Override
    public String toString() {
        // Lists every field with its value; strings appear in single quotes and null is printed as
        // null.
        return "WzNtripSetting{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", mountpoint='" + mountpoint + '\'' +
                ", format='" + format + '\'' +
                ", user='" + user + '\'' +
                ", password='" + password + '\'' +
                ", ntripUserId=" + ntripUserId +
                ", sdkType='" + sdkType + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", mStartThirdSetting=" + mStartThirdSetting +
                ", mClientId='" + mClientId + '\'' +
                ", mServiceInfo='" + mServiceInfo + '\'' +
                ", mDeviceInfo='" + mDeviceInfo + '\'' +
                ", mClientInfo='" + mClientInfo + '\'' +
                ", mAccountInfo='" + mAccountInfo + '\'' +
                ", mTimeStamp='" + mTimeStamp + '\'' +
                ", mSignature='" + mSignature + '\'' +
                '}';
    }

    /**
     * The builder can set only sdkType, sdkVersion, ServiceInfo, DeviceInfo and ClientInfo;
     * ClientId, AccountInfo, TimeStamp and Signature need the setters on the built object.
     */
    public static final class NtripSettingBuilder {
        /**
         * Changed by each chained call and kept across build() calls.
         */
        private WzNtripSetting setting;

        public NtripSettingBuilder() {
            setting = new WzNtripSetting();
        }

        /**
         * Each method writes one field directly and returns this for chaining.
         */
        public final NtripSettingBuilder sdkType(final String val) {
            setting.sdkType = val;
            return this;
        }

        public final NtripSettingBuilder sdkVersion(final String val) {
            setting.sdkVersion = val;
            return this;
        }

        public final NtripSettingBuilder serviceInfo(final String val) {
            setting.mServiceInfo = val;
            return this;
        }

        public final NtripSettingBuilder deviceInfo(final String val) {
            setting.mDeviceInfo = val;
            return this;
        }

        public final NtripSettingBuilder clientInfo(final String val) {
            setting.mClientInfo = val;
            return this;
        }

        public final WzNtripSetting build() {
            // Returns a copy, so the builder can keep being changed or built again without
            // affecting earlier results.
            return new WzNtripSetting(this.setting);
        }
    }
}
