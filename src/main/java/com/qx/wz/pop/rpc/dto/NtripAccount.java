/*
 * Mutable serializable bean, filled through its setters with the server's account answer;
 * SdkService gets it as the data of an NtripAccountResult.
 */
package com.qx.wz.pop.rpc.dto;

import java.io.Serializable;

/**
 * The NTRIP account the server lends a device: its caster user, and the dsk/dss pair the caster
 * request is signed with.
 */
public class NtripAccount implements Serializable {
    /**
     * Until set, the numeric fields are 0, toExpire is false and the strings are null.
     */
    private long id;
    private String name;
    private String password;
    private long expireTime;
    /**
     * Stored apart from expireTime; nothing in this class derives one from the other.
     */
    private boolean toExpire;
    private String dsk;
    private String dss;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isToExpire() {
        return toExpire;
    }

    public void setToExpire(boolean toExpire) {
        this.toExpire = toExpire;
    }

    public String getDsk() {
        return dsk;
    }

    public void setDsk(String dsk) {
        this.dsk = dsk;
    }

    public String getDss() {
        return dss;
    }

    public void setDss(String dss) {
        this.dss = dss;
    }
}
