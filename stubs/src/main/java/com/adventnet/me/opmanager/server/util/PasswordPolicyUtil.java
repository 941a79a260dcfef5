// Stand-in for the host product's password policy. The policy shows the forgot-password option and
// refuses an empty password or one equal to the user name. Failed logins are not counted here, so
// no account is locked.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Map;

public class PasswordPolicyUtil {

    public static final int EMPTY_PASSWORD = 5440;
    public static final int PASSWORD_IS_USER_NAME = 5441;

    private static final PasswordPolicyUtil INSTANCE = new PasswordPolicyUtil();

    public static PasswordPolicyUtil getInstance() {
        return INSTANCE;
    }

    public Map getPasswordPolicy() {
        Map policy = new HashMap();
        policy.put("showForgotPassword", Boolean.TRUE);
        return policy;
    }

    /** -1 when the password passes the policy, else the error code. */
    public int isPasswordValid(String userName, String password) {
        if (password == null || password.isEmpty()) {
            return EMPTY_PASSWORD;
        }
        if (password.equalsIgnoreCase(userName)) {
            return PASSWORD_IS_USER_NAME;
        }
        return -1;
    }

    public String getErrorMessage(int code) {
        return NmsUtil.GetString("webclient.password.error." + code);
    }

    public Map getLoginAtemptedDetails(String userName) {
        return new HashMap();
    }
}
