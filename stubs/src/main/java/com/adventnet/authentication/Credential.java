// Stand-in for the framework's credential of a signed-in user: the user's id and the names of the
// roles the account holds. PAM.login makes it; AuthUtil.getUserCredential hands out the one of
// the current thread.
package com.adventnet.authentication;

import java.util.List;

public class Credential implements java.io.Serializable {
    private final Long userId;
    private final List roles;

    public Credential(Long userId, List roles) {
        this.userId = userId;
        this.roles = roles;
    }

    public Long getUserId() {
        return userId;
    }

    public List getRoles() {
        return roles;
    }
}
