/*
 * Pairs a loaded value with the cache entry stored for it.
 */
package pop.cache.loader.core.base.api;

import com.cyrenex.android.cache.Cache;

public class CacheResult {
    public Object value;
    public Cache.Entry entry;
}
