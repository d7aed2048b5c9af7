/*
 * Holds the account a WzRtcmManager hands out through getRtcmAccount. Each of the six fields has
 * one getter and one setter and is never checked, so every string stays null and expireTime stays
 * 0 until its setter runs.
 */
package com.qx.wz.sdk.rtcm;

/**
 * The account the SDK runs under: the app key and device, and the caster user lent to it.
 */
public class WzRtcmAccount {
    private String wzAppkey;
    private String wzDeviceID;
    private String wzDeviceType;
    /**
     * The caster user name and password are kept apart from the app key and device fields, and
     * nothing in this class compares expireTime with the clock.
     */
    private String wzNtripUserName;
    private String wzNtripPassword;
    private long expireTime;

    public String getWzAppkey() {
        return wzAppkey;
    }

    public void setWzAppkey(String wzAppkey) {
        this.wzAppkey = wzAppkey;
    }

    public String getWzDeviceID() {
        return wzDeviceID;
    }

    public void setWzDeviceID(String wzDeviceID) {
        this.wzDeviceID = wzDeviceID;
    }

    public String getWzDeviceType() {
        return wzDeviceType;
    }

    public void setWzDeviceType(String wzDeviceType) {
        this.wzDeviceType = wzDeviceType;
    }

    public String getWzNtripUserName() {
        return wzNtripUserName;
    }

    public void setWzNtripUserName(String wzNtripUserName) {
        this.wzNtripUserName = wzNtripUserName;
    }

    public String getWzNtripPassword() {
        return wzNtripPassword;
    }

    public void setWzNtripPassword(String wzNtripPassword) {
        this.wzNtripPassword = wzNtripPassword;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
