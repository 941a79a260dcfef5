package com.adventnet.ncm.ncmee;

import com.adventnet.nms.util.NmsUtil;

/**
 * The enterprise edition: a central server (server role 1) with probe servers (server role 2). A
 * server with no role is a standalone installation.
 */
public class NCMEEUtil {

    private static NCMEEUtil instance = null;

    public static synchronized NCMEEUtil getInstance() {
        if (instance == null) {
            instance = new NCMEEUtil();
        }
        return instance;
    }

    public boolean isEnterpriseEdition() {
        int role = NmsUtil.getServerRole();
        return role == 1 || role == 2;
    }

    public boolean isValidInstallation() {
        return isEnterpriseEdition();
    }
}
