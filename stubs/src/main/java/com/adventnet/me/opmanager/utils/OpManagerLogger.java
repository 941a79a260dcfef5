// Stand-in for the host product's logger: level 1 is an error, 2 information, higher ones detail.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

    private static final Logger LOGGER = Logger.getLogger("OpManager");

    private static Level level(int level) {
        return level <= 1 ? Level.SEVERE : level == 2 ? Level.INFO : Level.FINE;
    }

    public static void printLog(int level, String message) {
        LOGGER.log(level(level), message);
    }

    public static void printErr(int level, String message, Exception e) {
        LOGGER.log(level(level), message, e);
    }
}
