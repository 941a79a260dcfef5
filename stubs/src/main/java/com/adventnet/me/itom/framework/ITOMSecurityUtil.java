// Stand-in for the host product's security utility: random keys, and the keys the host keeps for
// external scripts, of which this server keeps none.
package com.adventnet.me.itom.framework;

import java.security.SecureRandom;

public class ITOMSecurityUtil {

    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /** 32 random bytes as upper-case hex. */
    public String getSecureRandomKey() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02X", b));
        }
        return key.toString();
    }

    public String getExternalAuthKey(String module, String name) {
        return "";
    }
}
