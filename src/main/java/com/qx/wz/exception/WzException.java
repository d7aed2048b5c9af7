package com.qx.wz.exception;

/**
 * An error of the SDK with its code, a WzRtcmCode or a server code.
 */
public class WzException extends Exception {
    /**
     * -1 means a call that failed on its way, -2 a null result, and any other value is the
     * server's code.
     */
    private final int code;

    public WzException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
