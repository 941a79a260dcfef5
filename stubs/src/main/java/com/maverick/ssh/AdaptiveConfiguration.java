// Stand-in for the SSH library's global settings: named algorithm lists ("Ciphers", "Kex", "Macs",
// "Publickeys") set at start for the SSH server to use.
package com.maverick.ssh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdaptiveConfiguration {

    private static final Map<String, String> GLOBAL = new ConcurrentHashMap<String, String>();

    /** A null value removes the setting. */
    public static void setGlobalConfig(String key, String value) {
        if (value == null) {
            GLOBAL.remove(key);
        } else {
            GLOBAL.put(key, value);
        }
    }

    public static String getGlobalConfig(String key) {
        return GLOBAL.get(key);
    }
}
