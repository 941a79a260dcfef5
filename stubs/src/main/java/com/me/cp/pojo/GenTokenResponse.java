// Stand-in for the password manager client's token reply.
package com.me.cp.pojo;

public class GenTokenResponse {

    private final String appToken;
    private final boolean updatePAMStatus;
    private final String statusMsg;

    public GenTokenResponse(String appToken, boolean updatePAMStatus, String statusMsg) {
        this.appToken = appToken;
        this.updatePAMStatus = updatePAMStatus;
        this.statusMsg = statusMsg;
    }

    public String getAppToken() {
        return appToken;
    }

    public boolean getUpdatePAMStatus() {
        return updatePAMStatus;
    }

    public String getStatusMsg() {
        return statusMsg;
    }
}
