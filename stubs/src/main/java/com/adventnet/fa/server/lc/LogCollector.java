// Stand-in for the host product's log collector: holds fetchers by id and delivers each fetched
// record to its listeners.
package com.adventnet.fa.server.lc;

import com.adventnet.la.util.pe.Record;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LogCollector {

    private final Map<String, AbstractLogFetcher> fetchers = new ConcurrentHashMap<>();
    private final List<CollectorParserAdopter> listeners = new CopyOnWriteArrayList<>();

    public abstract void start();

    public void addListener(CollectorParserAdopter listener) {
        listeners.add(listener);
    }

    protected void addLogFetcher(String id, AbstractLogFetcher fetcher) {
        fetcher.collector = this;
        fetchers.put(id, fetcher);
    }

    protected void startLogFetchers() {
        for (AbstractLogFetcher fetcher : fetchers.values()) {
            fetcher.startLogFetcher();
        }
    }

    public void shutdown() {
        for (AbstractLogFetcher fetcher : fetchers.values()) {
            fetcher.shutdownLogFetcher();
        }
        fetchers.clear();
    }

    void recordFetched(Record record) {
        for (CollectorParserAdopter listener : listeners) {
            listener.recordFetched(record);
        }
    }
}
