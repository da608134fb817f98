/*
 * Keeps process-wide values under string keys, each with its own expiry time in milliseconds,
 * behind one lock on the class.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;

/**
 * The SDK's in-memory cache. Each value keeps an expiry; past it the value is gone.
 */
public class ValdelixCache {

    /**
     * One day (24 × 60 × 60 seconds), used by the two-argument setCache.
     */
    private static final long DEFAULT_EXPIRE_SECONDS = 86400;

    private static class CacheEntry {
        final Object value;
        final long expireTime;

        CacheEntry(Object value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }
    }

    private static final HashMap<String, CacheEntry> _cache = new HashMap<String, CacheEntry>();

    // null when absent or expired
    public static synchronized Object getCache(String key) {
        CacheEntry entry = _cache.get(key);
        if (entry == null) {
            return null;
        }
        // An entry counts as expired once its time is reached, so expireSeconds 0 makes it
        // unreadable at once. Expired entries leave the map only here or through the remove
        // methods.
        if (entry.expireTime <= System.currentTimeMillis()) {
            _cache.remove(key);
            return null;
        }
        return entry.value;
    }

    public static void setCache(String key, Object value) {
        setCache(key, value, DEFAULT_EXPIRE_SECONDS);
    }

    public static synchronized void setCache(String key, Object value, long expireSeconds) {
        // Seconds become milliseconds, so 60 seconds set at 1,000,000 ms expires at 1,060,000 ms.
        // A second put under the same key replaces the entry.
        _cache.put(key, new CacheEntry(value, System.currentTimeMillis() + expireSeconds * 1000));
    }

    public static synchronized void removeCache(String key) {
        _cache.remove(key);
    }

    public static synchronized void removeAllCache() {
        _cache.clear();
    }
}
