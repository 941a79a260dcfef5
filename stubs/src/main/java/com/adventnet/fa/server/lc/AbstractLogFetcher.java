// Stand-in for the host product's log collection framework: a fetcher reads records on its own
// thread and hands each one to the listeners of the collector it was added to.
package com.adventnet.fa.server.lc;

import com.adventnet.la.util.pe.Record;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractLogFetcher implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(AbstractLogFetcher.class.getName());

    LogCollector collector;
    private volatile boolean running;
    private Thread thread;

    public abstract Record fetchLogRecord() throws Exception;

    public boolean startLogFetcher() {
        running = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public boolean shutdownLogFetcher() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
        return true;
    }

    public void run() {
        while (running) {
            try {
                Record record = fetchLogRecord();
                if (record != null && collector != null) {
                    collector.recordFetched(record);
                }
            } catch (Exception e) {
                if (running) {
                    LOGGER.log(Level.FINE, "Error while fetching a log record", e);
                }
            }
        }
    }
}
