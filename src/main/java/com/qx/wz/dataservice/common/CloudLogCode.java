/*
 * Names each reported event with a fixed numeric code, from 100 to 120 in declaration order, and a
 * short English message.
 */
package com.qx.wz.dataservice.common;

/**
 * The events the SDK logs to the cloud log; NtripClient also reports its states with them.
 */
public enum CloudLogCode {
    NTRIP_THREAD_START(100, "ntrip thread started"),
    NTRIP_ALREADY_CONNECT(101, "connected to the caster"),
    NTRIP_TIMEOUT_MANYTIMES(102, "no data for too long"),
    NTRIP_UNAUTHORIZED(103, "caster refused the account"),
    NTRIP_SOURCETABLE_200_OK(104, "caster answered with its source table"),
    NTRIP_ICY_200_OK(105, "caster accepted the request"),
    NTRIP_UNKNOWN_ERROR(106, "unknown caster answer"),
    NTRIP_TIMEOUT(107, "read timed out"),
    NTRIP_TIMEOUT_ALREADY_CLOSE(108, "read timed out on a closed socket"),
    NTRIP_FINILLY_CLOSE(109, "connection closed"),
    NTRIP_IO_ERROR(110, "io error"),
    NTRIP_RUNTIME_ERROR(111, "runtime error"),
    NTRIP_THREAD_FINISH(112, "ntrip thread finished"),
    NTRIP_START(113, "ntrip started"),
    NTRIP_STOP(114, "ntrip stopped"),
    NTRIP_WIRTE_IO_ERROR(115, "write failed"),
    RTCM_SENDGGA(116, "GGA sent"),
    RTCM_MAX_USER(117, "ntrip users at their maximum"),
    RTCM_NO_USER(118, "no ntrip user"),
    RTCM_REQUESTMANYTIME(119, "ntrip user requested too many times"),
    SAVE_TRACK_FAILURE(120, "track upload failed");

    /**
     * The code is stored apart from ordinal(), so reordering or inserting constants keeps each
     * event's number. Codes must stay unique by hand, since nothing checks them.
     */
    private final int code;
    private final String msg;

    CloudLogCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Both the code and the message are final and never change after construction.
     */
    public String getMsg() {
        return msg;
    }
}
