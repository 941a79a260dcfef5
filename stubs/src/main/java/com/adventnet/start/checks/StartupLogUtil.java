// Stand-in for the host product's start-up log: each service's start and stop steps, with the time
// they took.
package com.adventnet.start.checks;

import java.util.logging.Logger;

public class StartupLogUtil {

    private static final StartupLogUtil INSTANCE = new StartupLogUtil();
    private static final Logger LOGGER = Logger.getLogger("StartupLog");

    public static StartupLogUtil getInstance() {
        return INSTANCE;
    }

    public void logMessage(String service, String step) {
        LOGGER.info(service + " " + step);
    }

    public void logMessage(String service, String step, long millis) {
        LOGGER.info(service + " " + step + " in " + millis + " ms");
    }
}
