// Stand-in for the host product's alert: its properties (ALARMCODE, source, severity, ...).
package com.adventnet.nms.alertdb;

import java.util.Properties;

public class Alert {

    private final Properties properties;

    public Alert(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
