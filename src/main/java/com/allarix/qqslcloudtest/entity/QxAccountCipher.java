/*
 * Holds three strings, status, total and data, with getters only; no code shown assigns them, so
 * they stay null unless set from within this package.
 */
package com.allarix.qqslcloudtest.entity;

public class QxAccountCipher {
    String status;

    public String getStatus() {
        return status;
    }

    String total;

    public String getTotal() {
        return total;
    }

    String data;

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "QxAccountCipher{" +
                "status='" + status + '\'' +
                ", total='" + total + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
