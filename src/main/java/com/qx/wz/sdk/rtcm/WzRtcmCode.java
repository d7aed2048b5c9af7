/*
 * Pairs each service status with a numeric code and a short message. Listeners receive the number
 * through onStatusChanaged, so compare getCode and not ordinal: the constants are not in numeric
 * order, and the first is 3001 while the ninth is 1004. The shown codes fall in three bands:
 * 3001–3008 for what the caller supplies or sets up, 2001–2012 for openapi account answers, and
 * 1000–1022 for the rest. No method turns a number back into its constant, so a caller has to scan
 * values() and match getCode.
 */
package com.qx.wz.sdk.rtcm;

/**
 * The status codes the RTCM service reports to its listeners and throws.
 */
public enum WzRtcmCode {
    QXWZ_STATUS_NULL_APP_KEY(3001, "app key is empty"),
    QXWZ_STATUS_NULL_APP_SECRET(3002, "app secret is empty"),
    QXWZ_STATUS_NULL_DEVICE_ID(3003, "device id is empty"),
    QXWZ_STATUS_NULL_DEVICE_TYPE(3004, "device type is empty"),
    QXWZ_STATUS_SO_LOADED_FAILURE(3005, "signature library failed to load"),
    QXWZ_STATUS_ILLEGAL_RTCM_LISTENER(3006, "rtcm listener is null"),
    QXWZ_STATUS_RTCM_INITIAL_FAILURE(3007, "rtcm service is not initialized"),
    QXWZ_STATUS_RTCM_ALREADY_CLOSE(3008, "rtcm service is already closed"),
    QXWZ_STATUS_NETWORK_UNAVAILABLE(1004, "network unavailable"),
    QXWZ_STATUS_ILLEGAL_GGA(1011, "illegal GGA sentence"),
    QXWZ_STATUS_OPENAPI_SYSTEM_ERROR(2008, "openapi system error"),
    QXWZ_STATUS_NTRIP_USER_MAX(1005, "ntrip users at their maximum"),
    QXWZ_STATUS_OPENAPI_ACCOUNT_NOT_EXIST(2002, "account does not exist"),
    QXWZ_STATUS_OPENAPI_DUPLICATE_ACCOUNT(2003, "duplicate account"),
    QXWZ_STATUS_OPENAPI_INCORRECT_PASSWORD(2004, "incorrect password"),
    QXWZ_STATUS_OPENAPI_PARAM_MISSING(2001, "parameter missing"),
    QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT(2005, "account disabled"),
    QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT(2006, "no available account"),
    QXWZ_STATUS_OPENAPI_NO_RELATED_POPUSER(2007, "no related pop user"),
    QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE(2010, "account expired"),
    QXWZ_STATUS_OPENAPI_BINDMODEMISMATCH_EXPIRE(2012, "bind mode mismatch"),
    QXWZ_STATUS_ILLEGAL_APP_KEY(1015, "illegal app key"),
    QXWZ_STATUS_OPENAPI_ACCOUNT_WILL_EXPIRE(2011, "account will expire soon"),
    QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE(1019, "failed to acquire an ntrip user"),
    QXWZ_STATUS_NTRIP_CONNECTED(1000, "ntrip connected"),
    QXWZ_STATUS_NTRIP_DISCONNECTED(1001, "ntrip disconnected"),
    QXWZ_STATUS_NTRIP_UNAUTHORIZED(1022, "ntrip unauthorized"),
    /**
     * The semicolon ends the constant list. A new status goes before it, with a code that no other
     * constant uses, since every shown code is distinct.
     */
    QXWZ_STATUS_NTRIP_RTCM_SUCCESS(1021, "rtcm data flowing");

    private final int code;
    private final String message;

    WzRtcmCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
