// Stand-in for the host product's server utility. This server is the configuration manager on its
// own: its one module is the configuration module (id 4), and it has no audit operation ids.
package com.adventnet.me.opmanager.server.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpManagerServerUtil {

    public static Map auditOperations = new HashMap();

    public static List<Integer> getEnabledModuleIds(Long userId) {
        return Collections.singletonList(4);
    }

    /** Sets the host's API values after a takeover; this server has none. */
    public static void setAPIvalues() {
    }
}
