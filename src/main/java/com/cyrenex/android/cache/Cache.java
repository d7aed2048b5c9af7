package com.cyrenex.android.cache;

public class Cache {
    /** A cached answer: its serialized value and what tells when it expires. */
    public static class Entry {
        public byte[] data;
        public byte[] meta;
    }
}
