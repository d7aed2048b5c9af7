/*
 * Immutable holder of a caster username, password and expiry time, all set once in the constructor
 * without checks.
 */
package com.qx.wz.sdk.rtcm;

/**
 * The caster account lent to this device.
 */
public class NtripCredential {
    private final String username;
    private final String password;
    private final long expireTime;

    public NtripCredential(String username, String password, long expireTime) {
        this.username = username;
        this.password = password;
        this.expireTime = expireTime;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
