// Stand-in for the host product's sign-in of the web client: a Tomcat realm that signs a user in
// through PAM.login (the accounts, passwords and roles of the Aaa* tables) for the form login.
package com.adventnet.authentication.web;

import com.adventnet.authentication.PAM;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public class PAMRealm extends RealmBase {

    public Principal authenticate(String username, String credentials) {
        try {
            Subject subject = PAM.login(username, credentials, "System", null);
            List roles = new ArrayList();
            for (Principal p : subject.getPrincipals()) {
                if (!p.getName().equals(username)) {
                    roles.add(p.getName());
                }
            }
            return new GenericPrincipal(this, username, credentials, roles);
        } catch (LoginException e) {
            return null;
        }
    }

    protected String getName() {
        return "PAMRealm";
    }

    protected String getPassword(String username) {
        return null;
    }

    protected Principal getPrincipal(String username) {
        return null;
    }
}
