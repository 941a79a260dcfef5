package com.adventnet.ncm.ncmee;

import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends firmware vulnerability data between a probe and its central server in the enterprise
 * edition. This build has no central or probe server to send to (see NCMEEUtil), so each call only
 * records what would have been sent.
 */
public class NCMEEDataCollector {

    private static final Logger LOGGER = Logger.getLogger(NCMEEDataCollector.class.getName());
    private static NCMEEDataCollector instance = null;

    public static synchronized NCMEEDataCollector getInstance() {
        if (instance == null) {
            instance = new NCMEEDataCollector();
        }
        return instance;
    }

    private void send(String what) {
        if (!NCMEEUtil.getInstance().isEnterpriseEdition()) {
            LOGGER.log(Level.FINE, "Not an enterprise installation; {0} is not sent", what);
            return;
        }
        LOGGER.log(Level.WARNING, "No central or probe server is reachable from this build; {0} is not sent", what);
    }

    public void distributeFirmwareVulnerablityScheduleTime(String dateTime, int timeInMins) {
        send("the firmware vulnerability schedule time " + dateTime);
    }

    public void notifyDataRequestToCentral() {
        send("the firmware vulnerability data request");
    }

    public void sendFirwareVulnerableDeviceUpdateToCentral(DataObject dobj) {
        send("the firmware vulnerability update");
    }

    public void sendFirwareVulnerableDeviceUpdateToCentral(DataObject dobj, Object condition, boolean isAdd) {
        send("the firmware vulnerability update");
    }
}
