// Stand-in for the host product's failover helper servlet: its audit of failover events, written
// to the log.
package com.adventnet.me.opmanager.servlet;

import com.adventnet.nms.util.NmsUtil;

import java.util.logging.Logger;

public class FailOverHelperServlet {

    public static void addAuditEntry(String messageKey, boolean success) {
        Logger.getLogger(FailOverHelperServlet.class.getName()).info("Failover audit: " + NmsUtil.GetString(messageKey) + (success ? "" : " (failed)"));
    }
}
