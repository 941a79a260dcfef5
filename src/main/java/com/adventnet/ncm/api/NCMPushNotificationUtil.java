package com.adventnet.ncm.api;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pushes changes to the open web clients: a status to every administrator, or the rows of a grid
 * that were added, changed or deleted. The web client of this build keeps no push channel open
 * (its pages reload their grids), so each notice is only logged.
 */
public class NCMPushNotificationUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMPushNotificationUtil.class.getName());
    private static NCMPushNotificationUtil instance = null;

    public static synchronized NCMPushNotificationUtil getInstance() {
        if (instance == null) {
            instance = new NCMPushNotificationUtil();
        }
        return instance;
    }

    public void alertAllAdminsInstantly(String event, Map details) {
        LOGGER.log(Level.FINE, "Notice to the administrators: {0} {1}", new Object[]{event, details});
    }

    public void alertInstantlyNCMGrid(Map rows, String gridTable) {
        LOGGER.log(Level.FINE, "Grid {0} changed: {1}", new Object[]{gridTable, rows});
    }

    public void crudAlertInstantlyNCMGrid(String operation, String gridTable) {
        LOGGER.log(Level.FINE, "Grid {0}: {1}", new Object[]{gridTable, operation});
    }

    /** As crudAlertInstantlyNCMGrid(operation, gridTable), the clients reloading the whole grid when reload is set. */
    public void crudAlertInstantlyNCMGrid(String operation, String gridTable, boolean reload) {
        LOGGER.log(Level.FINE, "Grid {0}: {1} (reload {2})", new Object[]{gridTable, operation, reload});
    }
}
