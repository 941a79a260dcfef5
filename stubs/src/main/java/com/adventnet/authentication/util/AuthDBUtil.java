// Stand-in for the framework's account look-ups: reads the account of a login name for a service
// (AaaLogin joined to AaaAccount and AaaService) and its password row from the database. A sign-in
// through PAM.login with a request records the HTTP session id as the single-sign-on id of the
// account, which getAccountDOForSSOID resolves.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthDBUtil {
    private static final Map<String, String> SSO_LOGINS = new ConcurrentHashMap<String, String>();

    /** AaaLogin and AaaAccount rows of the login name for the service; empty when there is none. */
    public static DataObject getAccountDO(String loginName, String serviceName) throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(new Table("AaaLogin"));
        query.addSelectColumn(new Column("AaaLogin", "*"));
        query.addSelectColumn(new Column("AaaAccount", "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("AaaService", "NAME"), serviceName, QueryConstants.EQUAL)));
        return DataAccess.get(query);
    }

    public static DataObject getAccountDOForSSOID(String ssoId, String serviceName) throws DataAccessException {
        String loginName = ssoId == null ? null : SSO_LOGINS.get(ssoId);
        return loginName == null ? new WritableDataObject() : getAccountDO(loginName, serviceName);
    }

    /** Records the sign-on of a login name under the given single-sign-on id. */
    public static void registerSSOID(String ssoId, String loginName) {
        SSO_LOGINS.put(ssoId, loginName);
    }

    /** AaaPassword and AaaAccPassword rows of the account. */
    public static DataObject getPasswordDO(Long accountId) throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(new Table("AaaPassword"));
        query.addSelectColumn(new Column("AaaPassword", "*"));
        query.addSelectColumn(new Column("AaaAccPassword", "*"));
        query.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("AaaAccPassword", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        return DataAccess.get(query);
    }
}
