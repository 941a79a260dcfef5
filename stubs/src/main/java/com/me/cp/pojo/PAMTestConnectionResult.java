// Stand-in for the password manager client's connection test result.
package com.me.cp.pojo;

public class PAMTestConnectionResult {

    private final boolean connected;
    private final boolean appConnectionStatus;

    public PAMTestConnectionResult(boolean connected, boolean appConnectionStatus) {
        this.connected = connected;
        this.appConnectionStatus = appConnectionStatus;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean getAppConnectionStatus() {
        return appConnectionStatus;
    }
}
