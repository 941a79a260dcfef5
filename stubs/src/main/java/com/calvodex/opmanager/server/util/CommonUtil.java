// Stand-in for the host product's common utility: whether the default admin password has been
// changed.
package com.calvodex.opmanager.server.util;

public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static boolean isPWDChanged = false;

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    public static void updateDefAdminPWDStatus(String status) {
        isPWDChanged = Boolean.parseBoolean(status);
    }
}
