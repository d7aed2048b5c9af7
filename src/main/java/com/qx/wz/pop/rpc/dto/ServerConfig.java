/*
 * Serializable settings bean, filled through setters or by ServerConfigService when it converts
 * the server's JSON data into it. Without a copy from the server, BaseUploader creates one with
 * only uploadLogSecond set to 60.
 */
package com.qx.wz.pop.rpc.dto;

import java.io.Serializable;

/**
 * The settings the server gives an app key; times in seconds.
 */
public class ServerConfig implements Serializable {
    private long userSetGGATime;
    private long sendGGASendTime;
    private long uploadLogSecond;
    /**
     * An int, unlike the long times, and 0 until set.
     */
    private int cloudLogUploadLevel;

    public long getUserSetGGATime() {
        return userSetGGATime;
    }

    public void setUserSetGGATime(long userSetGGATime) {
        this.userSetGGATime = userSetGGATime;
    }

    public long getSendGGASendTime() {
        return sendGGASendTime;
    }

    public void setSendGGASendTime(long sendGGASendTime) {
        this.sendGGASendTime = sendGGASendTime;
    }

    public long getUploadLogSecond() {
        return uploadLogSecond;
    }

    public void setUploadLogSecond(long uploadLogSecond) {
        this.uploadLogSecond = uploadLogSecond;
    }

    public int getCloudLogUploadLevel() {
        return cloudLogUploadLevel;
    }

    public void setCloudLogUploadLevel(int cloudLogUploadLevel) {
        this.cloudLogUploadLevel = cloudLogUploadLevel;
    }
}
