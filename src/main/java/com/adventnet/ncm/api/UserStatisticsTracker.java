package com.adventnet.ncm.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts how often each client feature is used, by feature name, while the server runs. */
public class UserStatisticsTracker {

    private static UserStatisticsTracker instance = null;
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

    public static synchronized UserStatisticsTracker getInstance() {
        if (instance == null) {
            instance = new UserStatisticsTracker();
        }
        return instance;
    }

    public void addOrIncrementNCMClientStatistics(String feature) {
        counts.computeIfAbsent(feature, k -> new AtomicLong()).incrementAndGet();
    }
}
