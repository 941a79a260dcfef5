// Stand-in for the host product's licence utility: with no licence installed every module counts
// as expired.
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public boolean isModuleExpired(String module) {
        return true;
    }
}
