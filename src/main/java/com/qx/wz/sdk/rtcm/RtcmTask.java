package com.qx.wz.sdk.rtcm;

/**
 * A unit of work queued until the RTCM service is ready.
 */
public class RtcmTask {
}
