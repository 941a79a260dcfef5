// Stand-in for the host product's reporting API. Collected performance data is the host's polling
// store; this server polls no performance data, so a device has none.
package com.adventnet.me.opmanager.server.report;

import java.util.Properties;

public class ReportingAPI {

    private static final ReportingAPI INSTANCE = new ReportingAPI();

    public static ReportingAPI getInstance() {
        return INSTANCE;
    }

    public Properties getCollectedDataForDevice(String instance, String pollDataKey, Long startTime, Long endTime, Properties props) {
        return new Properties();
    }
}
