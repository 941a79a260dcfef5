// Stand-in for the host product's failover file replication: records that a file changed. With no
// failover pair there is no peer to replicate to.
package com.zoho.clustering.agent.filerepl;

import java.util.logging.Logger;

public class ReplMasterModule {

    public static void logUpdateEvent(int eventType, String file) {
        Logger.getLogger(ReplMasterModule.class.getName()).info("File changed (no failover peer to replicate to): " + file);
    }
}
