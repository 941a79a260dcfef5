/*
 * Checks that the UI's views, actions and user-adding plug-in handler ask for a sign-in when there
 * is none. It also checks that the forgot-password page and the other installations' licensing
 * servlet answer without one. Signed-out requests use getSignedOut or a new cookie jar; get and
 * post go through TestServer's admin sign-in.
 */
package com.adventnet.ncm.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sign-in over the whole UI; what stays open: the forgot-password page and the servlets other installations call. */
public class SignInTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }


    @Test
    public void uiAsksForTheSignIn() throws Exception {
        assertTrue(TestServer.getSignedOut("/NCMOperationAuditView.cc")[1].contains("j_security_check"));
        // A .do action is checked as well as a .cc view.
        assertTrue(TestServer.getSignedOut("/CLIAction.do")[1].contains("j_security_check"));
        // the plug-in handler adds users only for a signed-in user
        assertTrue(TestServer.request(new CookieManager(), "POST", "/PluginRequestHandler", "application/x-www-form-urlencoded",
                "action=addUser&loginName=signin-intruder&roles=Administrator".getBytes(StandardCharsets.UTF_8))[1].contains("j_security_check"));
        // No login row shows the signed-out addUser request stopped at the form.
        assertEquals(0, TestServer.count("SELECT count(*) FROM AaaLogin WHERE name = ?", "signin-intruder"));
        assertFalse(TestServer.get("/NCMOperationAuditView.cc")[1].contains("j_security_check"));
    }

    @Test
    public void pluginHandlersNewAdministratorHasNoRoleNamePassword() throws Exception {
        // Signed in as admin, the handler does add the user.
        TestServer.post("/PluginRequestHandler", "action=addUser&loginName=signin-plugin-admin&emailaddress=signin@example.com&roles=Administrator");
        assertEquals(1, TestServer.count("SELECT count(*) FROM AaaLogin WHERE name = ?", "signin-plugin-admin"));
        CookieManager jar = new CookieManager();
        // This first request gives the new jar the session cookie that the form login needs.
        TestServer.request(jar, "GET", "/NCMContainer.cc", null, null);
        // Status 200 is the login form shown again, not the 302 of a successful sign-in, so the
        // role name does not work as the new user's password.
        assertEquals("200", TestServer.request(jar, "POST", "/j_security_check", "application/x-www-form-urlencoded",
                "j_username=signin-plugin-admin&j_password=Administrator".getBytes(StandardCharsets.UTF_8))[0]);
    }

    @Test
    public void forgotPasswordLinkOpensItsPage() throws Exception {
        String[] page = TestServer.getSignedOut("/user/changePassword?action=forgotPassAuth&userUID=signin-expired");
        assertEquals(page[1], "200", page[0]);
        // The page opens with its title but offers no newPassword field for the user name given.
        assertTrue(page[1], page[1].contains("<title>Change password</title>") && !page[1].contains("newPassword"));
    }

    @Test
    public void deleteRequestOfAnotherInstallationDeletesTheDevice() throws Exception {
        // TestServer.device writes the rows of a managed Cisco IOS device under that name.
        TestServer.device(920201L, "signin-topo-dev");
        assertEquals("200", TestServer.getSignedOut("/IT360LicensingServlet?requestId=DELETEOPMOBJECTS&COMP=signin-topo-dev")[0]);
        assertEquals(0, TestServer.count("SELECT count(*) FROM Resources WHERE resourcename = ?", "signin-topo-dev"));
        // A name with no device also answers 200.
        assertEquals("200", TestServer.getSignedOut("/IT360LicensingServlet?requestId=DELETEOPMOBJECTS&COMP=signin-no-such-dev")[0]);
    }
}
