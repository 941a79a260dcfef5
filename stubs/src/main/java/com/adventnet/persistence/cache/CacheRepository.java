// Stand-in for the framework's cache repository: an in-process map of cached values by key. A
// value cached with the names of the tables it was read from is dropped when persistence writes
// to one of them.
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {
    private final Map<Object, Object> cache = new ConcurrentHashMap<Object, Object>();
    private final Map<String, Set<Object>> keysByTable = new ConcurrentHashMap<String, Set<Object>>();
    private boolean useSoftReference;

    public void addToCache(Object key, Object value) {
        if (value == null) cache.remove(key);
        else cache.put(key, value);
    }

    public void addToCache(Object key, Object value, List tableNames) {
        addToCache(key, value);
        if (tableNames == null) return;
        for (Object t : tableNames) {
            keysByTable.computeIfAbsent(String.valueOf(t).toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(key);
        }
    }

    public Object getFromCache(Object key) { return cache.get(key); }

    public void removeCachedData(Object key) { cache.remove(key); }

    public void clearCachedData() {
        cache.clear();
        keysByTable.clear();
    }

    /** Drops the values read from the table (called by persistence after it wrote to the table). */
    public void tableChanged(String tableName) {
        Set<Object> keys = keysByTable.remove(tableName.toLowerCase());
        if (keys != null) for (Object k : keys) cache.remove(k);
    }

    public void setUseSoftReference(boolean useSoftReference) { this.useSoftReference = useSoftReference; }

    public boolean isUseSoftReference() { return useSoftReference; }
}
