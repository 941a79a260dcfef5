// Stand-in for the host product's distributed log: its error log.
package com.me.opmanager.extranet.remote.services.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributedLogManager {

    public static final DistributedLogManager DISTERR = new DistributedLogManager();

    private final Logger logger = Logger.getLogger("DISTERR");

    public void fail(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
