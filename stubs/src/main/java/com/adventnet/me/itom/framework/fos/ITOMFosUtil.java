// Stand-in for the host product's failover settings: this server runs without a failover pair,
// and its host name is its own.
package com.adventnet.me.itom.framework.fos;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ITOMFosUtil {

    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMickeyFosEnabled() {
        return false;
    }

    public String getHostNameOrVip() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }
}
