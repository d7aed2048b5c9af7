package com.qx.wz.ntrip;

/**
 * What NtripClient reports: correction bytes, state and log codes (CloudLogCode codes), and each
 * line it writes to the caster.
 */
public interface NtripListener {
    void onNtripData(NtripData data);

    /**
     * code is a CloudLogCode code, and msg is its text or detail.
     */
    void onNtripStatus(int code, String msg);

    void onNtripSent(String line);
}
