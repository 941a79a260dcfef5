// Stand-in for the maker's usage tracker, which uploads usage statistics to the maker's cloud. No
// upload service is reachable from it: it keeps the user's choice and sends nothing.
package com.me.tools.zcutil;

import java.util.logging.Logger;

public class METrack implements Runnable {

    private static volatile boolean enabled = true;

    private final String confDir;

    public METrack(String confDir, String serverHome, String product) {
        this.confDir = confDir;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public void run() {
        Logger.getLogger(METrack.class.getName()).info("Usage tracking " + (enabled ? "enabled" : "disabled") + " (" + confDir + "): no upload service is reachable");
    }

    public void shutdown() {
    }
}
