// Stand-in for the host product's admin API handler: the password policy error code that a
// password change failure carries (a code as its message), else the generic update failure.
package com.adventnet.me.opmanager.server.api.handler;

public class AdminApiHandler {

    private static final AdminApiHandler INSTANCE = new AdminApiHandler();

    public static AdminApiHandler getInstance() {
        return INSTANCE;
    }

    public int getPasswdExErrorCode(String message) {
        return message != null && message.trim().matches("\\d+") ? Integer.parseInt(message.trim()) : 5442;
    }
}
