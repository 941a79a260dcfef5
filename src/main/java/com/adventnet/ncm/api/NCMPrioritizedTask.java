package com.adventnet.ncm.api;

import java.util.Properties;

/**
 * A task that NCMPrioritizedScheduler runs for one resource: the scheduler of the task's type
 * sets the resource and runs the task.
 */
public abstract class NCMPrioritizedTask implements Runnable {

    protected final int type;
    protected final Properties taskProperties;
    protected Object resource;

    public NCMPrioritizedTask(int type, Properties taskProperties) {
        this.type = type;
        this.taskProperties = taskProperties;
    }

    /** Frees the resource in the task's scheduler, so that it can be queued again. */
    protected void postProcessing() {
        NCMPrioritizedScheduler.getScheduler(type).removeResource(resource);
    }
}
