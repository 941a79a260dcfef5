// Stand-in for the host product's MSP utility: no NAT URL is configured on this server.
package com.adventnet.me.opmanager.server.util;

public class MSPUtil {

    private static final MSPUtil INSTANCE = new MSPUtil();

    public static MSPUtil getInstance() {
        return INSTANCE;
    }

    public String getNATSettingsUrl() {
        return null;
    }
}
