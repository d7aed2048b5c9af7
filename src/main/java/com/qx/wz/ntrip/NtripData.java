/*
 * Pairs a byte array with a length, both stored as given, without copying.
 */
package com.qx.wz.ntrip;

public class NtripData {
    private final byte[] bytes;
    private final int length;

    public NtripData(byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return length;
    }
}
