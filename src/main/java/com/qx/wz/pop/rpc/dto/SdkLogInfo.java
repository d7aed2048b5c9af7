/*
 * Mutable bean describing one log entry: when it was made, on which device, in which app and
 * system, and what was logged. AppService.addAppLogInfo sends it as the "log" parameter. Every
 * field starts as null or 0 and is filled through setters.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * One log entry of the SDK, sent to the app log of the server.
 */
public class SdkLogInfo {
    /**
     * This class fixes no unit; the field holds whatever the caller passes.
     */
    private long logTime;
    private String deviceId;
    private String appKey;
    private String appPackName;
    private String appVersion;
    private String deviceSysVersion;
    private String model;
    /**
     * A free-form string; nothing here ties it to CloudLogLevel or CloudLogCode.
     */
    private String logType;
    private String logContent;
    /**
     * Optional extra text, sent as it is, and null when not set.
     */
    private String extras;

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppPackName() {
        return appPackName;
    }

    public void setAppPackName(String appPackName) {
        this.appPackName = appPackName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceSysVersion() {
        return deviceSysVersion;
    }

    public void setDeviceSysVersion(String deviceSysVersion) {
        this.deviceSysVersion = deviceSysVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
