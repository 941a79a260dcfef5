// Stand-in for the framework's user-account utilities: creates accounts and changes passwords in
// the database (AaaUser, AaaLogin, AaaAccount, AaaPassword, ...), storing each password only as a
// salted PBKDF2 hash, looks up ids by name, and hands out the credential of the current thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AuthUtil {
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Stores the new account that the caller built: the login is linked to its user and the
     * account to its login, and the password is replaced by its salted hash.
     */
    public static DataObject createUserAccount(DataObject dobj) throws Exception {
        Row user = dobj.getFirstRow("AaaUser");
        Row login = dobj.getFirstRow("AaaLogin");
        Row account = dobj.getFirstRow("AaaAccount");
        if (login.get("USER_ID") == null) {
            login.set("USER_ID", user.get("USER_ID"));
        }
        if (account.get("LOGIN_ID") == null) {
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
        }
        Row passwordRow = dobj.getFirstRow("AaaPassword");
        hashPassword(passwordRow, (String) passwordRow.get("PASSWORD"));
        DataAccess.add(dobj);
        return dobj;
    }

    public static void changePassword(String loginName, String serviceName, String newPassword) throws Exception {
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName);
        if (!accountDO.containsTable("AaaAccount")) {
            throw new DataAccessException("No account of " + loginName + " for " + serviceName);
        }
        DataObject passwordDO = AuthDBUtil.getPasswordDO((Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
        Row passwordRow = passwordDO.getFirstRow("AaaPassword");
        hashPassword(passwordRow, newPassword);
        passwordDO.updateRow(passwordRow);
        DataAccess.update(passwordDO);
    }

    private static void hashPassword(Row passwordRow, String password) throws Exception {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltText = HexFormat.of().formatHex(salt);
        passwordRow.set("SALT", saltText);
        passwordRow.set("PASSWORD", getEncryptedPassword(password, saltText));
    }

    /** The hash that is stored for the password with this salt. */
    public static String getEncryptedPassword(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                (salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8), 10000, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return HexFormat.of().formatHex(hash);
    }

    /**
     * The framework's cipher for stored secrets is not rebuilt and nothing in the project
     * encrypts with it: the value is handed back as it is stored.
     */
    public static String decryptString(String value) {
        return value;
    }

    public static Long getUserId(String loginName) throws DataAccessException {
        return idByName("AaaLogin", "NAME", loginName, "USER_ID");
    }

    public static Long getRoleId(String roleName) throws DataAccessException {
        return idByName("AaaRole", "NAME", roleName, "ROLE_ID");
    }

    public static Long getServiceId(String serviceName) throws DataAccessException {
        return idByName("AaaService", "NAME", serviceName, "SERVICE_ID");
    }

    public static Long getAccountProfileId(String profileName) throws DataAccessException {
        return idByName("AaaAccountProfile", "NAME", profileName, "ACCOUNTPROFILE_ID");
    }

    public static Long getPasswordProfileId(String profileName) throws DataAccessException {
        return idByName("AaaPasswordProfile", "NAME", profileName, "PASSWDPROFILE_ID");
    }

    private static Long idByName(String table, String nameColumn, String name, String idColumn) throws DataAccessException {
        DataObject dobj = DataAccess.get(table, new Criteria(new Column(table, nameColumn), name, QueryConstants.EQUAL));
        return (Long) dobj.getFirstValue(table, idColumn);
    }

    /** The credential of the user the current thread works for, or null. */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /** Binds the credential of a signed-in user to the current thread (null unbinds it). */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }
}
