// Stand-in for the host product's start-up helper: loads a properties file (an empty set when it
// is missing) and gives the properties the server was started with.
package com.adventnet.start.opm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartupHandlerUtil {

    private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return INSTANCE;
    }

    public static Properties loadProperties(String path) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (Exception e) {
            Logger.getLogger(StartupHandlerUtil.class.getName()).log(Level.FINE, "No properties at " + path, e);
        }
        return props;
    }

    public Properties getStartupProperties() {
        return System.getProperties();
    }
}
