package com.qx.wz.sdk.rtcm;

public interface WzRtcmListener {
    /**
     * Receives each RtcmSnippet of correction data the service delivers.
     */
    void onRtcmDatachanged(RtcmSnippet snippet);

    /** code is a WzRtcmCode's code. */
    void onStatusChanaged(int code, String msg);
}
