// Stand-in for the framework's cache manager: hands out the one cache repository of the process.
package com.adventnet.persistence.cache;

public final class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() { return REPOSITORY; }
}
