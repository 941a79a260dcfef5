// Stand-in for the host product's named caches, held in memory.
package com.adventnet.me.opmanager.server.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();

    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    public static ITOMCacheUtil getInstance() {
        return INSTANCE;
    }

    public void put(String cache, Object key, Object value) {
        caches.computeIfAbsent(cache, c -> new ConcurrentHashMap<>()).put(key, value);
    }

    public Object get(String cache, Object key) {
        Map<Object, Object> map = caches.get(cache);
        return map == null || key == null ? null : map.get(key);
    }

    public void remove(String cache, Object key) {
        Map<Object, Object> map = caches.get(cache);
        if (map != null && key != null) {
            map.remove(key);
        }
    }

    /** A copy of the cache's entries, or null when nothing was ever put in it. */
    public Map getAll(String cache) {
        Map<Object, Object> map = caches.get(cache);
        return map == null ? null : new HashMap<>(map);
    }
}
