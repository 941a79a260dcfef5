// Stand-in for the host product's database utility: this server keeps no web client state per
// user, so a user's state is empty.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class OpManagerDBUtil {

    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    public Properties getWebClientStateProps(Long userId) {
        return new Properties();
    }
}
