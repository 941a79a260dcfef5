// Stand-in for the host product's rack views. Racks are the host's objects and this server has
// none, so there is nothing to delete.
package com.adventnet.me.opmanager.server.util;

import java.util.logging.Logger;

public class RackViewUtil {

    public static void deleteRacks(String[] racks) {
        Logger.getLogger(RackViewUtil.class.getName()).info("No racks on this server: " + String.join(",", racks));
    }
}
