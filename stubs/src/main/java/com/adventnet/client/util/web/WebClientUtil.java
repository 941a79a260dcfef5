/*
 * Stand-in for the view framework's web client utility: escaping for JavaScript strings and the
 * account of the user the current thread works for.
 */
package com.adventnet.client.util.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

public class WebClientUtil {

    public static String getEscapedString(String s) {
        return JSUtil.getEscapedString(s);
    }

    /** The AaaAccount id of the signed-in user's login. */
    public static long getAccountId() throws Exception {
        Credential credential = AuthUtil.getUserCredential();
        if (credential == null) {
            throw new IllegalStateException("No user signed in");
        }
        Object loginId = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), credential.getUserId(), QueryConstants.EQUAL)).getFirstValue("AaaLogin", "LOGIN_ID");
        Object accountId = DataAccess.get("AaaAccount", new Criteria(new Column("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstValue("AaaAccount", "ACCOUNT_ID");
        return ((Long) accountId).longValue();
    }
}
