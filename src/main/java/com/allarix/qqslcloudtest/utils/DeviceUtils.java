/*
 * Reads the device identifier that TelephonyManager.getDeviceId reports, fetching the telephony
 * service from the Context given at construction on every call.
 */
package com.allarix.qqslcloudtest.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 设备相关的工具类
 */
public class DeviceUtils {
    private Context context;

    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * 获取设备号，要写权限
     *
     * @return 设备号
     */
    public String getDeviceMac() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
}
