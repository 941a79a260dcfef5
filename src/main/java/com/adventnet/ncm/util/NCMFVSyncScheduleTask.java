package com.adventnet.ncm.util;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The daily firmware vulnerability data update (schedule NCMFirmwareVulnerabilitydetails, whose
 * time setFirmwareVulnerabilityPeriodicUpdateTime moves): one sync pass, run as a scheduled one.
 */
public class NCMFVSyncScheduleTask implements Task {

    public void executeTask(TaskContext context) throws TaskExecutionException {
        new NCMFVSyncProcessTask("System", "localhost", true, true).run();
    }

    public void stopTask() throws TaskExecutionException {
    }
}
