// Stand-in for the host product's probe utility: the key a central server must present to this
// probe. The key comes from the central server on registration; with no central server it is a
// random key that no caller knows.
package com.me.opmanager.extranet.remote.services.probe;

import java.security.SecureRandom;
import java.util.Base64;

public class DistributedProbeUtil {

    private static final String AUTH_KEY;

    static {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        AUTH_KEY = Base64.getEncoder().encodeToString(bytes);
    }

    public static String getAuthKey() {
        return AUTH_KEY;
    }
}
