// Stand-in for the framework's logging helper: sets the level of a java.util.logging logger (and
// so of the loggers below it that have none of their own).
package com.adventnet.mfw.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {
    // Loggers are weakly held by the LogManager; keeping them keeps the level set here.
    private static final List<Logger> CONFIGURED = new ArrayList<>();

    public static void setLoggerLevel(String name, Level level, boolean inherited) {
        Logger logger = Logger.getLogger(name);
        logger.setLevel(level);
        synchronized (CONFIGURED) {
            CONFIGURED.add(logger);
        }
    }
}
