package com.adventnet.ncm.api;

import com.adventnet.nms.alertdb.Alert;

import java.util.Properties;

/**
 * Raises and closes help desk (ServiceNow) tickets for alerts. The help desk is a remote service
 * that this build does not reach: it reports no help desk connected, so no alert is queued for
 * a ticket, and no ticket exists.
 */
public class NCMServiceNowUtil {

    private static NCMServiceNowUtil instance = null;

    public static synchronized NCMServiceNowUtil getInstance() {
        if (instance == null) {
            instance = new NCMServiceNowUtil();
        }
        return instance;
    }

    public boolean isServiceNowConnected() {
        return false;
    }

    /** The open ticket of the alert's entity, or null. */
    public String getTicketId(Long ticketType, String entity) {
        return null;
    }

    public void raiseServiceNowBackFailureTicket(Alert alert, String ticketId) throws Exception {
        throw new Exception("No help desk is connected");
    }

    public void closeTicket(Properties alertProps, String ticketId, boolean closeAsResolved) throws Exception {
        throw new Exception("No help desk is connected");
    }
}
