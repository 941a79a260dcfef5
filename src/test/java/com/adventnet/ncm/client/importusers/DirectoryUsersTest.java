/*
 * Tests the LDAP import view and signing in against the directory afterwards. importUsers binds
 * with the directory admin and a given password, then searches the people branch for inetOrgPerson
 * entries. signIn posts the form login in a fresh session and returns only the status. localSignIn
 * runs after the class and sets the local Authenticator again, so sign-ins that follow check the
 * database.
 */
package com.adventnet.ncm.client.importusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.start.TestServer;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Directory users: the LDAP import view adds the users of a directory (slapd at the setting
 * ldap.url, seeded with src/test/resources/directory.ldif), who then sign in against it.
 */
public class DirectoryUsersTest {

    /**
     * The directory's address when the ldap.url setting is not given.
     */
    private static final String DIRECTORY = System.getProperty("ldap.url", "ldap://127.0.0.1:10389");

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void localSignIn() throws Exception {
        // Both the auth config and the auth type are reset.
        ImportUsersUtil.updateAuthConfig("System", Authenticator.class.getName());
        ImportUsersUtil.setAuthType("Authenticator");
    }

    @Test
    public void importedUsersSignInAgainstTheDirectory() throws Exception {
        // Admin signs in locally before the import.
        assertEquals("302", signIn("admin", "admin", "local"));
        String[] answer = importUsers("secret");
        assertTrue(answer[1], answer[1].contains("User import operation completed."));
        // After the import the login page offers the domain field.
        assertTrue(TestServer.get("/jsp/Login.jsp")[1].contains("name=\"domainName\""));
        assertEquals("302", signIn("dir-alice", "alice-pw", "LDAP"));
        assertEquals("302", signIn("dir-bob", "bob-pw", "LDAP"));
        // A wrong directory password is refused with 200.
        assertEquals("200", signIn("dir-alice", "wrong", "LDAP"));
        // local accounts keep the database check, and are no directory users
        assertEquals("302", signIn("admin", "admin", "local"));
        // The domain chosen decides the check: admin is not in the directory, and the directory
        // user has no local password.
        assertEquals("200", signIn("admin", "admin", "LDAP"));
        assertEquals("200", signIn("dir-alice", "alice-pw", "local"));
    }

    @Test
    public void aRefusedDirectoryLoginImportsNobody() throws Exception {
        assertEquals("302", signIn("admin", "admin", "local"));
        String[] answer = importUsers("wrong");
        // A refused bind still answers 200; the failure is in the JSON body.
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"STATUS\":\"FAILURE\""));
    }

    private static String[] importUsers(String credential) throws Exception {
        // enc encodes the values that hold commas, '=' or parentheses; the password is sent as
        // given.
        return TestServer.get("/LDAPImportView.ve?PROVIDER_URL=" + enc(DIRECTORY) + "&SECURITY_AUTHENTICATION=simple"
                + "&SECURITY_PRINCIPAL=" + enc("cn=admin,dc=ncm,dc=test") + "&SECURITY_CREDENTIAL=" + credential
                + "&SEARCH_SUB_CONTEXT=" + enc("ou=people,dc=ncm,dc=test") + "&SEARCH_FILTER=" + enc("(objectClass=inetOrgPerson)")
                + "&LOGIN_ATTRIBUTE=uid&MAIL_ATTRIBUTE=mail&DN_ATTRIBUTE=cn&ldapType=2&PREFIX=uid");
    }

    /** Signs in through the form login in a new session: 302 to the home page, 200 when refused. */
    private static String signIn(String user, String password, String domain) throws Exception {
        CookieManager jar = new CookieManager();
        // Opens a page first so the session exists for the form login.
        TestServer.request(jar, "GET", "/NCMContainer.cc", null, null);
        // A null domain leaves the field out.
        String form = "j_username=" + enc(user) + "&j_password=" + enc(password) + (domain == null ? "" : "&domainName=" + domain);
        return TestServer.request(jar, "POST", "/j_security_check", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8))[0];
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
