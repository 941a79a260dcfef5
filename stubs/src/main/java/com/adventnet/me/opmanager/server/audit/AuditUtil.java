// Stand-in for the host product's audit trail: writes the audit entry to the log.
package com.adventnet.me.opmanager.server.audit;

import java.util.logging.Logger;

public class AuditUtil {

    private static final AuditUtil INSTANCE = new AuditUtil();

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    public void doAudit(Long operationId, String description, int category, String resource, String userName) {
        Logger.getLogger(AuditUtil.class.getName()).info("Audit " + operationId + " by " + userName + " on " + resource + ": " + description);
    }
}
