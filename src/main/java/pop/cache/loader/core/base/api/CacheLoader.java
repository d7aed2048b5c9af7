package pop.cache.loader.core.base.api;

import com.cyrenex.android.cache.Cache;

public interface CacheLoader {
    /** The value a cache entry still gives, or null when it must be loaded again. */
    Object buildData(Cache.Entry cache);

    /**
     * Loads under cacheKey with the old entry at hand, and returns both the value and the entry to
     * store.
     */
    CacheResult loadAndBuildCache(String cacheKey, Cache.Entry oldEntry) throws Exception;
}
