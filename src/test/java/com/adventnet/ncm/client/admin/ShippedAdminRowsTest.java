/*
 * Exercises admin pages and settings of a fresh server as the built-in admin. It covers device
 * lists in views and the API, a compliance rule, a role change to PowerUser followed by a form
 * sign-in, and the server, general, help-desk, proxy, trap and mail settings. signedIn checks
 * requests made through TestServer.get for a 200 status. Settings are read back from the database,
 * the settings file, the client properties or a later page. Tests that change shared settings
 * restore them in finally blocks. The mail tests run a GreenMail SMTP server on a free local port
 * for the length of the test.
 */
package com.adventnet.ncm.client.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.APIUtil;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the built-in admin does on a fresh database with the rows the schema ships, signed in or with its API key. */
public class ShippedAdminRowsTest {

    private static String key;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.device(941701L, "settings-router");
        // The API key is read once after start, and the API test appends it as apiKey.
        key = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
    }

    /**
     * Fails with the body as the message unless the status, element 0 of the answer, is 200;
     * otherwise returns the body, element 1.
     */
    private static String signedIn(String path) throws Exception {
        String[] answer = TestServer.get(path);
        assertEquals(answer[1], "200", answer[0]);
        return answer[1];
    }

    @Test
    public void adminDeviceViewListsTheDevices() throws Exception {
        // Both views must list device 941701, added in start, the first as name=id and the second
        // as id=name.
        assertTrue(signedIn("/NCMDiffWithAnyVersionView.cc").contains("settings-router=941701"));
        assertTrue(signedIn("/UserAdminView.cc").contains("941701=settings-router"));
    }

    @Test
    public void adminKeyListsTheDevicesThroughTheApi() throws Exception {
        String[] answer = TestServer.get("/api/compliance/getAdhocTestPreRenders?apiKey=" + key);
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"941701\":\"settings-router\""));
    }

    @Test
    public void adminAddsAComplianceRule() throws Exception {
        // A Simple criteria rule with an empty REMEDIATION_DESCR must still be accepted; isSuccess
        // true in the JSON answer is the only check.
        String[] answer = TestServer.get("/api/compliance/addRule?apiKey=" + key + "&COMPRULE_NAME=settings-ntp&COMPRULE_DESCR=ntp"
                + "&REMEDIATION_DESCR=&CRITERIA_TYPE=Simple&VIOLATION_SEVERITY=3&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp");
        assertTrue(answer[1], answer[1].contains("\"isSuccess\":true"));
    }

    @Test
    public void userIsChangedToPowerUser() throws Exception {
        // The user starts as an Administrator, so the role list checked below shows that the
        // change replaced that role rather than adding one.
        UserManagementUtil.createUser("settings-power", "Settings-secret!", "Administrator", false, null, null);
        signedIn("/ChangeRolesView.ve?PowerUser=settings-power");
        Long loginId = NCMUserMgmtUtil.getInstance().getLoginID("settings-power");
        // The list must hold PowerUser and nothing else.
        assertEquals("[PowerUser]", UserUtil.getInstance().getRoleListForLoginId(loginId).toString());
        // a PowerUser sees the default device group
        assertTrue(NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId).containsKey(941701L));
        // and signs in to the pages
        CookieManager jar = new CookieManager();
        // This first GET of a protected page opens the session that servlet form sign-in needs
        // before j_security_check, and the jar carries its cookie into the next two requests.
        TestServer.request(jar, "GET", "/NCMDiffWithAnyVersionView.cc", null, null);
        String[] signIn = TestServer.request(jar, "POST", "/j_security_check", "application/x-www-form-urlencoded", "j_username=settings-power&j_password=Settings-secret!".getBytes("UTF-8"));
        // Element 2 of the sign-in answer holds a URL, and its path is fetched; the page it leads
        // to must list the device.
        String[] page = TestServer.request(jar, "GET", new URL(signIn[2]).getFile(), null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1], page[1].contains("settings-router=941701"));
    }

    @Test
    public void serverSettingsAreStoredInTheDatabaseAndItsSettingsFile() throws Exception {
        // One form serves both the change and the restore, with only THREAD_COUNT appended; the
        // syslog port comes from the ncm.syslog.port system property.
        String form = "/ServerSettingsView.ve?TFTP_COMBO_IP=localhost&TFTP_OPERATIONS=starttftp&SCP_COMBO_IP=localhost&SCP_OPERATIONS=startscp"
                + "&SYSLOG_COMBO_IP=localhost&SYSLOG_OPERATIONS=startsyslog&SYSLOG_PORT=" + System.getProperty("ncm.syslog.port") + "&THREAD_COUNT=";
        try {
            assertTrue(signedIn(form + "6").contains("SUCCESS"));
            // With THREAD_COUNT 6, the TFTP max_clients and the maxsize in database_params.conf
            // are both expected at 26; the newlines around maxsize=26 make the check match a whole
            // line.
            assertEquals(26L, TestServer.count("SELECT max_clients FROM TftpServerParams"));
            assertTrue(Files.readString(new File(System.getProperty("server.home"), "conf/database_params.conf").toPath()).contains("\nmaxsize=26\n"));
            assertTrue(signedIn("/ServerSettingsView.cc").contains("<td>THREAD_COUNT</td><td>6</td>"));
        } finally {
            // Sets THREAD_COUNT back to 5 even after a failed check, so other tests see the same
            // settings.
            signedIn(form + "5");
        }
    }

    @Test
    public void generalSettingsAreStored() throws Exception {
        // ENABLE_EMAIL_NOTIFICATION is left out, and the second check expects that to store
        // EMAILNOTIFICATION as false.
        String settings = "/GeneralAdminAction.do?OPERATION_TYPE=GENERAL_SETTINGS&ENABLE_LOCAL_AUTH=true";
        try {
            assertTrue(signedIn(settings).contains("Settings Updated"));
            assertEquals("true", DeviceJobs.value("SELECT confvalue FROM NCM_Configuration WHERE confkey = 'ISLOCAL'"));
            assertEquals("false", DeviceJobs.value("SELECT confvalue FROM NCM_Configuration WHERE confkey = 'EMAILNOTIFICATION'"));
        } finally {
            // Sends the settings again with notification on, so the stored EMAILNOTIFICATION is
            // true when the test ends.
            signedIn(settings + "&ENABLE_EMAIL_NOTIFICATION=true");
        }
    }

    @Test
    public void helpDeskAddressIsStoredAndShown() throws Exception {
        assertTrue(signedIn("/GeneralAdminAction.do?OPERATION_TYPE=TT_SETTING&TT_MAIL_ADDRESS=settings-desk@localhost").contains("SUCCESS"));
        // The stored address comes back as DefaultTicketAddress in the change management view.
        assertTrue(signedIn("/ChangeMgmtViewController.cc").contains("<td>DefaultTicketAddress</td><td>settings-desk@localhost</td>"));
    }

    @Test
    public void proxySettingsAreStored() throws Exception {
        // PROXY_HOST lands in the client properties; the second call switches
        // DIRECT_CONNECTION_TO_INTERNET back to true, and that is checked too.
        signedIn("/ProxySettingsView.ve?DIRECT_CONNECTION_TO_INTERNET=false&PROXY_HOST=settings-proxy&PROXY_PORT=3128&PROXY_USERNAME=u&PROXY_PASSWORD=p");
        assertEquals("settings-proxy", NCMClientUtil.getInstance().getClientProps("PROXY_HOST"));
        signedIn("/ProxySettingsView.ve?DIRECT_CONNECTION_TO_INTERNET=true");
        assertEquals("true", NCMClientUtil.getInstance().getClientProps("DIRECT_CONNECTION_TO_INTERNET"));
    }

    @Test
    public void mailServerTestSignsInWithTheStoredPassword() throws Exception {
        // The SMTP server is given an account with login settings-account and the password the
        // form sends, which the server settings use to sign in.
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.setUser("settings-account@localhost", "settings-account", "Settings-mail!");
        smtp.start();
        try {
            String server = "/MailView.ve?FROM_ADDRESS=settings@localhost&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + smtp.getSmtp().getPort()
                    + "&REQ_AUTH=true&MAIL_ACCOUNT_NAME=settings-account&MAIL_ACCOUNT_PASSWORD=";
            // The first call stores the settings with the real password.
            assertTrue(signedIn(server + "Settings-mail!").contains("SUCCESS"));
            // the page shows a stored password as not_to_display and sends that back
            assertTrue(signedIn(server + "not_to_display&TEST_MAIL_SERVER=true&TO_ADDRESS=ops@localhost").contains("SUCCESS"));
        } finally {
            // Stops the SMTP server whatever the outcome, so its port is not left bound.
            smtp.stop();
        }
    }

    @Test
    public void trapSettingsAreStored() throws Exception {
        // HOSTNAME and COMMUNITY are stored as TRAP_MGR_HOST and TRAP_COMMUNITY in the client
        // properties.
        signedIn("/SNMPSettingsView.ve?HOSTNAME=127.0.0.17&PORT=1162&COMMUNITY=settings");
        assertEquals("127.0.0.17", NCMClientUtil.getInstance().getClientProps("TRAP_MGR_HOST"));
        assertEquals("settings", NCMClientUtil.getInstance().getClientProps("TRAP_COMMUNITY"));
    }

    @Test
    public void mailServerIsSavedAndTheMailsArrive() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            // This server part is shared by the save, the test mail and the user mail;
            // REQ_AUTH=false means no account is sent.
            String server = "&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + smtp.getSmtp().getPort() + "&REQ_AUTH=false";
            assertTrue(signedIn("/MailView.ve?FROM_ADDRESS=settings@localhost" + server).contains("SUCCESS"));
            // The saved FROM_ADDRESS becomes the default sender.
            assertEquals("settings@localhost", NCMClientUtil.getInstance().getDefaultFromAddress());
            assertTrue(signedIn("/MailView.ve?TEST_MAIL_SERVER=true&FROM_ADDRESS=settings@localhost&TO_ADDRESS=ops@localhost" + server).contains("SUCCESS"));
            // the account mail of a new user goes out from the stored address
            signedIn("/UserAdminView.ve?loginName=settings-mailed&roles=Administrator&SEND_EMAIL=true&emailaddress=settings-mailed@localhost&password="
                    + URLEncoder.encode("Settings-secret!", "UTF-8"));
            // Waits up to 10000 ms for two mails: the test mail and the new user's account mail.
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            // The received mail at index 1 must be the account mail to the new user, which assumes
            // the test mail arrived first.
            assertEquals("settings-mailed@localhost", smtp.getReceivedMessages()[1].getAllRecipients()[0].toString());
            // both mails read as text, not as message keys
            assertEquals("Test mail from the network configuration manager", smtp.getReceivedMessages()[0].getSubject());
            // For the account mail only the subject's lack of UserMgmtUtil is checked, since its
            // exact wording is not asserted.
            assertFalse(smtp.getReceivedMessages()[1].getSubject(), smtp.getReceivedMessages()[1].getSubject().contains("UserMgmtUtil"));
        } finally {
            // Stops the SMTP server even when a check fails.
            smtp.stop();
        }
    }
}
