package com.adventnet.ncm.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the tasks of one type one after another, one task per resource: a resource that is queued
 * or running is not queued again; it is freed when its task ends. The types are 2, the firmware vulnerability check of a device
 * (NCMFVBackupSchedulerTask), and 4, the import of firmware vulnerability data
 * (NCMFirmVulnDataUpdateTask).
 */
public class NCMPrioritizedScheduler {

    private static final Logger LOGGER = Logger.getLogger(NCMPrioritizedScheduler.class.getName());
    private static final Map<Integer, String> TASKS = new HashMap<Integer, String>();
    private static final Map<Integer, NCMPrioritizedScheduler> SCHEDULERS = new HashMap<Integer, NCMPrioritizedScheduler>();

    static {
        TASKS.put(2, "com.adventnet.ncm.api.NCMFVBackupSchedulerTask");
        TASKS.put(4, "com.adventnet.ncm.schedulers.NCMFirmVulnDataUpdateTask");
    }

    private final int type;
    private final Set<Object> resources = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor;

    private NCMPrioritizedScheduler(int type) {
        this.type = type;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "NCMPrioritizedScheduler-" + type);
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized NCMPrioritizedScheduler getScheduler(int type) {
        NCMPrioritizedScheduler scheduler = SCHEDULERS.get(type);
        if (scheduler == null) {
            scheduler = new NCMPrioritizedScheduler(type);
            SCHEDULERS.put(type, scheduler);
        }
        return scheduler;
    }

    public static NCMPrioritizedScheduler getInstance(int type) {
        return getScheduler(type);
    }

    /** Queues the task of this type for the resource; false when the resource is queued already. */
    public boolean addResource(Object resource, Properties properties) {
        String className = TASKS.get(type);
        if (className == null) {
            LOGGER.log(Level.WARNING, "No task runs for type {0}; {1} is not queued", new Object[]{type, resource});
            return false;
        }
        if (!resources.add(resource)) {
            return false;
        }
        try {
            NCMPrioritizedTask task = (NCMPrioritizedTask) Class.forName(className).getConstructor(Properties.class).newInstance(properties);
            task.resource = resource;
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    resources.remove(resource);
                }
            });
            return true;
        } catch (Exception e) {
            resources.remove(resource);
            LOGGER.log(Level.SEVERE, "Unable to queue " + resource, e);
            return false;
        }
    }

    public void removeResource(Object resource) {
        resources.remove(resource);
    }

    /** Whether a task frees its resource itself when it ends. */
    public boolean allowsPostProcessing() {
        return true;
    }
}
