// Stand-in for the framework's pluggable sign-in: runs the login module that AaaPamModule names for
// the service (the database check of lm.Authenticator when none is named) and, on success, returns
// a Subject whose principals are the login name and the names of the account's roles. The
// credential is bound to the current thread and, with a request, kept in its session.
package com.adventnet.authentication;

import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class PAM {
    public static final String CREDENTIAL_ATTRIBUTE = "com.adventnet.authentication.Credential";

    public static Subject login(String loginName, String password, String serviceName, HttpServletRequest request) throws LoginException {
        try {
            DataObject moduleDO = DataAccess.get("AaaPamModule", new Criteria(new Column("AaaPamModule", "NAME"), serviceName, QueryConstants.EQUAL));
            String className = moduleDO.containsTable("AaaPamModule") ? (String) moduleDO.getFirstValue("AaaPamModule", "CLASSNAME") : null;
            Authenticator module = className == null ? new Authenticator()
                    : (Authenticator) Class.forName(className).getDeclaredConstructor().newInstance();
            module.initialize(loginName, password, serviceName, request);
            if (!module.authenticate()) {
                throw new LoginException("Invalid loginName/password");
            }
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName);
            Long accountId = (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
            List roles = getRoleNames(accountId);
            Credential credential = new Credential((Long) accountDO.getFirstValue("AaaLogin", "USER_ID"), roles);
            Subject subject = new Subject();
            subject.getPrincipals().add(new NamedPrincipal(loginName));
            for (Object role : roles) {
                subject.getPrincipals().add(new NamedPrincipal((String) role));
            }
            subject.getPublicCredentials().add(credential);
            AuthUtil.setUserCredential(credential);
            if (request != null) {
                request.getSession().setAttribute(CREDENTIAL_ATTRIBUTE, credential);
                AuthDBUtil.registerSSOID(request.getSession().getId(), loginName);
            }
            return subject;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            LoginException le = new LoginException("Invalid loginName/password");
            le.initCause(e);
            throw le;
        }
    }

    private static List getRoleNames(Long accountId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table("AaaRole"));
        query.addSelectColumn(new Column("AaaRole", "*"));
        query.addSelectColumn(new Column("AaaAuthorizedRole", "*"));
        query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        List roles = new ArrayList();
        for (Iterator it = DataAccess.get(query).getRows("AaaRole"); it.hasNext(); ) {
            roles.add(((Row) it.next()).get("NAME"));
        }
        return roles;
    }

    private static final class NamedPrincipal implements Principal, java.io.Serializable {
        private final String name;

        NamedPrincipal(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }

        public boolean equals(Object o) {
            return o instanceof NamedPrincipal && name.equals(((NamedPrincipal) o).name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }
}
