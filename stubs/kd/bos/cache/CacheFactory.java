/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the caches: one in-memory map per region, in this JVM.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, MemoryCache> regions = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * Each region is a plain map in this JVM, so values are shared only inside one process, unlike
     * the platform's distributed cache, which servers share.
     */
    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    /** Stand-in extra: empties every region (Store.reset calls it). */
    public synchronized void clearAll() {
        for (MemoryCache cache : regions.values()) {
            cache.clear();
        }
    }

    /** The in-memory cache with expiry times. */
    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object> values = new HashMap<>();
        private final Map<String, Long> deadlines = new HashMap<>();

        synchronized void clear() {
            values.clear();
            deadlines.clear();
        }

        private void expire(String key) {
            Long deadline = deadlines.get(key);
            if (deadline != null && System.currentTimeMillis() >= deadline) {
                values.remove(key);
                deadlines.remove(key);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T get(String key) {
            expire(key);
            return (T) values.get(key);
        }

        @Override
        public synchronized <T> void put(String key, T value, int timeoutSeconds) {
            values.put(key, value);
            deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        @Override
        public synchronized long incrBy(String key, long amount) {
            expire(key);
            Object old = values.get(key);
            long next = (old == null ? 0L : Long.parseLong(old.toString())) + amount;
            values.put(key, next);
            return next;
        }

        @Override
        public synchronized void expireAfter(String key, int seconds) {
            if (values.containsKey(key)) {
                deadlines.put(key, System.currentTimeMillis() + seconds * 1000L);
            }
        }
    }
}
