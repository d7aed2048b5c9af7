/*
 * A static, process-wide map from key to Cache.Entry. put replaces any earlier entry under the
 * same key, get returns null for an absent key, and entries never expire on their own.
 */
package com.cyrenex.android.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's cache of answers, kept in memory.
 */
public class CacheManager {
    /**
     * ConcurrentHashMap lets threads read and write without locking, and it rejects null keys.
     */
    private static final Map<String, Cache.Entry> entries = new ConcurrentHashMap<String, Cache.Entry>();

    public static Cache.Entry get(String key) {
        return entries.get(key);
    }

    /**
     * cacheType plays no part here or in put; entries are found by key alone.
     */
    public static void invalidate(String key, int cacheType) {
        entries.remove(key);
    }

    public static void put(String key, byte[] data, byte[] meta, int cacheType) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = data;
        entry.meta = meta;
        entries.put(key, entry);
    }
}
