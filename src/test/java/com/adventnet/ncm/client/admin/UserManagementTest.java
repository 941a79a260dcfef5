/*
 * Adds, updates and deletes users through the /UserManagementHandler servlet, then checks the
 * effect by signing in through PAM.login and reading the principal names it returns. manage puts
 * every field into the query string, with admin as CURRENT_LOGINNAME and a chosen current
 * password. It expects status 200 whatever the outcome; the body then carries <code>0</code> on
 * success or an error text. A refused sign-in shows up as a LoginException. The last test adds a
 * user through the UserAdminView.ve form instead, limited to two devices.
 */
package com.adventnet.ncm.client.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.PAM;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.start.TestServer;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Users added, changed and removed through the user management servlet, and signing in as them. */
public class UserManagementTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /** Calls /UserManagementHandler as admin; the answer's body. */
    private static String manage(String type, String login, String password, String role, String currentPassword) throws Exception {
        // Values are put in without encoding, so the logins and passwords used here keep to
        // characters that pass unchanged in a query string.
        String[] answer = TestServer.get("/UserManagementHandler?TYPE=" + type + "&LOGINNAME=" + login + "&PASSWORD=" + password
                + "&ROLENAME=" + role + "&CURRENT_LOGINNAME=admin&CURRENT_PASSWORD=" + currentPassword);
        assertEquals("200", answer[0]);
        return answer[1];
    }

    private static List<String> signIn(String login, String password) throws Exception {
        List<String> names = new ArrayList<String>();
        // The principal names include the login name and its role name, which the tests look for
        // in the returned list.
        for (Principal p : PAM.login(login, password, "System", null).getPrincipals()) {
            names.add(p.getName());
        }
        return names;
    }

    private static void assertSignInRefused(String login, String password) throws Exception {
        try {
            signIn(login, password);
            // fail throws an AssertionError, which the catch below does not take, so a sign-in
            // that succeeds still fails the test.
            fail(login + " signed in with " + password);
        } catch (LoginException expected) {
        }
    }

    @Test
    public void addedUserSignsIn() throws Exception {
        // <code>0</code> in the answer marks success.
        assertTrue(manage("ADD", "usermgmt-user", "Usermgmt-first!", "Operator", "admin").contains("<code>0</code>"));
        List<String> principals = signIn("usermgmt-user", "Usermgmt-first!");
        assertTrue(principals.toString(), principals.contains("usermgmt-user") && principals.contains("Operator"));
        assertSignInRefused("usermgmt-user", "Usermgmt-wrong!");
    }

    @Test
    public void updateAndDeleteChangeTheSignIn() throws Exception {
        manage("ADD", "usermgmt-edit", "Usermgmt-first!", "Operator", "admin");
        assertTrue(manage("UPDATE", "usermgmt-edit", "Usermgmt-second!", "Administrator", "admin").contains("<code>0</code>"));
        // After the update the first password must no longer work.
        assertSignInRefused("usermgmt-edit", "Usermgmt-first!");
        List<String> principals = signIn("usermgmt-edit", "Usermgmt-second!");
        // The role is replaced: Administrator must be present and Operator gone.
        assertTrue(principals.toString(), principals.contains("Administrator") && !principals.contains("Operator"));
        // DELETE needs only the login name, so the password and role are sent empty.
        assertTrue(manage("DELETE", "usermgmt-edit", "", "", "admin").contains("<code>0</code>"));
        assertSignInRefused("usermgmt-edit", "Usermgmt-second!");
    }

    @Test
    public void callsThatAreNotAllowedChangeNothing() throws Exception {
        // A wrong current password for admin refuses the add, and the user must then be unable to
        // sign in.
        assertTrue(manage("ADD", "usermgmt-refused", "Usermgmt-first!", "Operator", "not-admin").contains("Invalid current password."));
        assertSignInRefused("usermgmt-refused", "Usermgmt-first!");
        assertTrue(manage("RENAME", "usermgmt-refused", "Usermgmt-first!", "Operator", "admin").contains("Invalid type specified."));
        manage("ADD", "usermgmt-twice", "Usermgmt-first!", "Operator", "admin");
        // A second add of the same login answers User already exists and keeps the first password,
        // so the new one is refused.
        assertTrue(manage("ADD", "usermgmt-twice", "Usermgmt-other!", "Operator", "admin").contains("User already exists."));
        assertSignInRefused("usermgmt-twice", "Usermgmt-other!");
        // Asks to delete admin itself by its login id; admin must still be able to sign in
        // afterwards.
        UserManagementUtil.deleteUsers(new String[] {NCMUserMgmtUtil.getInstance().getLoginID("admin").toString()});
        assertFalse(signIn("admin", "admin").isEmpty());
    }

    @Test
    public void userLimitedToTwoDevicesIsEdited() throws Exception {
        TestServer.device(920301L, "usermgmt-user-dev-a");
        TestServer.device(920302L, "usermgmt-user-dev-b");
        // SELECTEDDEVICES is repeated once per device, limiting the user to both devices.
        TestServer.post("/UserAdminView.ve", "EVENT_TYPE=Add&loginName=usermgmt-limited&password=Usermgmt-first!&roles=Operator&emailaddress=usermgmt@example.com"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=920301&SELECTEDDEVICES=920302");
        Long id = NCMUserMgmtUtil.getInstance().getLoginID("usermgmt-limited");
        // The edit page is opened with the new user's id as both LOGIN_ID and CREATED_LOGIN_ID.
        String[] edit = TestServer.get("/UserAdminView.cc?LOGIN_ID=" + id + "&CREATED_LOGIN_ID=" + id);
        assertEquals(edit[1], "200", edit[0]);
        // Both devices the user is limited to must be offered on the edit page as id=name.
        assertTrue(edit[1], edit[1].contains("920301=usermgmt-user-dev-a") && edit[1].contains("920302=usermgmt-user-dev-b"));
    }
}
