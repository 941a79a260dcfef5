// Stand-in for the host product's sign-in of the web client: a Tomcat realm that signs a user in
// through PAM.login (the accounts, passwords and roles of the Aaa* tables) for the form login. The
// login module gets the sign-in request (its domain choice), kept for the realm by RequestValve.
package com.adventnet.authentication.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.valves.ValveBase;

public class PAMRealm extends RealmBase {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    /**
     * Keeps the request of the thread for the realm, which Tomcat hands only the name and password,
     * and binds the signed-in user's credential (kept in the session by PAM.login) to the thread.
     */
    public static class RequestValve extends ValveBase {
        public void invoke(Request request, Response response) throws IOException, ServletException {
            REQUEST.set(request.getRequest());
            HttpSession session = request.getSession(false);
            AuthUtil.setUserCredential(session == null ? null : (Credential) session.getAttribute(PAM.CREDENTIAL_ATTRIBUTE));
            try {
                getNext().invoke(request, response);
            } finally {
                REQUEST.remove();
                AuthUtil.setUserCredential(null);
            }
        }
    }

    public Principal authenticate(String username, String credentials) {
        try {
            Subject subject = PAM.login(username, credentials, "System", REQUEST.get());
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
