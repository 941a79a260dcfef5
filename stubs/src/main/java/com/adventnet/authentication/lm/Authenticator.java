// Stand-in for the framework's login module: checks a login name and password against the account
// of a service in the database (AaaLogin, AaaAccount, AaaPassword): the password given, hashed with
// the stored salt, must equal the stored hash. PAM.login runs the module class that AaaPamModule
// names for the service; subclasses such as an LDAP module may decide otherwise.
package com.adventnet.authentication.lm;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class Authenticator {
    protected HttpServletRequest request;
    protected String loginName;
    protected String password;
    protected String serviceName;
    protected DataObject accountDO;

    public void initialize(String loginName, String password, String serviceName, HttpServletRequest request) {
        this.loginName = loginName;
        this.password = password;
        this.serviceName = serviceName;
        this.request = request;
    }

    public boolean authenticate() throws LoginException {
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName);
            if (password != null && accountDO.containsTable("AaaAccount")) {
                DataObject passwordDO = AuthDBUtil.getPasswordDO((Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
                String stored = (String) passwordDO.getFirstValue("AaaPassword", "PASSWORD");
                String salt = (String) passwordDO.getFirstValue("AaaPassword", "SALT");
                if (stored != null && stored.equals(AuthUtil.getEncryptedPassword(password, salt))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LoginException le = new LoginException("Invalid loginName/password");
            le.initCause(e);
            throw le;
        }
        throw new LoginException("Invalid loginName/password");
    }
}
