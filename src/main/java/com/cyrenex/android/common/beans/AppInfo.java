/*
 * A mutable bean of six fields: version code and name, package name, phone number, IMEI and a
 * free-form extras string. Each field has a getter and a setter, none of which checks its value,
 * so unset strings stay null and the version code stays 0.
 */
package com.cyrenex.android.common.beans;

/**
 * The app and device facts uploaded with a track.
 */
public class AppInfo {
    /**
     * Holds 0 until setAppVersionCode is called.
     */
    private int appVersionCode;
    private String appVersionName;
    private String appPackageName;
    private String phoneNumber;
    private String imei;
    /**
     * Free text, with no format imposed by the bean.
     */
    private String extras;

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
