// Stand-in for the host product's probe link to its central server, which takes a probe's licence
// data. A standalone server has no central server to reach, so sending fails.
package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalLicenseListener {

    private static final RegionalLicenseListener INSTANCE = new RegionalLicenseListener();

    public static RegionalLicenseListener getInstance() {
        return INSTANCE;
    }

    public void sendLicenseDataToNOC(int module, int requestId, int dataType) {
        throw new IllegalStateException("No central server is reachable");
    }
}
