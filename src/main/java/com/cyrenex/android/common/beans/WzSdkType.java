/*
 * Kinds of SDK; ANDROID_RTCM_SDK is the only constant.
 */
package com.cyrenex.android.common.beans;

public enum WzSdkType {
    ANDROID_RTCM_SDK
}
