// Stand-in for the host product's run book workflows. Workflows are the host's objects and this
// server has none, so there is nothing to delete.
package com.adventnet.me.opmanager.server.rba;

import java.util.logging.Logger;

public class RunBookUtil {

    private static final RunBookUtil INSTANCE = new RunBookUtil();

    public static RunBookUtil getInstance() {
        return INSTANCE;
    }

    public void deleteWorkflow(long workflowId) {
        Logger.getLogger(RunBookUtil.class.getName()).info("No workflow " + workflowId + " on this server");
    }
}
