package com.qx.wz.pop.rpc.result;

import java.io.Serializable;

/**
 * A POP answer: code 0 for success, a message, and the data the call returns.
 */
public class Result<T> implements Serializable {
    /**
     * Code 0 is success. ApiResultUtil turns any other code into a WzException with this message.
     */
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
