/*
 * Tests the password pull job against a local password manager that starts on a free port and
 * holds four accounts: three under user "pull-user" and one under "other". Each test rewrites
 * PMP_API.conf to point at that manager and reconnects the integration. It then adds a Telnet
 * device whose login is "pull-user" and whose password is "old", runs the pull through its action
 * URL, and reads back the stored Telnet password. The shipped conf bytes are saved at class start
 * and written back at class end, followed by one more reconnect so later tests see the shipped
 * settings.
 */
package com.adventnet.ncm.client.inventory;

import static org.junit.Assert.assertEquals;

import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.pmpinteg.PMPIntegration;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMServerUtil;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.pmp.PasswordManager;

/** Retrieve Password: the pull stores the devices' passwords from the password manager (its stand-in) that PMP_API.conf names. */
public class PasswordPullTest {

    private static final Path CONF = Paths.get("../conf/pmp/PMP_API.conf");

    private static PasswordManager manager;

    /**
     * PMP_API.conf as it stood before any test rewrote it; stop writes these bytes back.
     */
    private static byte[] shipped;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        shipped = Files.readAllBytes(CONF);
        manager = new PasswordManager("pull-token", Arrays.asList(new String[] {"pull-r1", "pull-user", "pw-one"},
                new String[] {"pull-r2", "pull-user", "pw-two"}, new String[] {"pull-r3", "other", "pw-three"}, new String[] {"pull core r4", "pull-user", "pw-four"}));
        // Port 0 lets the system choose a free port, and settings reads it back through getPort,
        // so the conf always names the port actually bound.
        manager.start(0, "../conf/server.keystore", "RGV2aWNlRXhwZXJ0");
    }

    @AfterClass
    public static void stop() throws Exception {
        manager.stop();
        Files.write(CONF, shipped);
        connect();
    }

    /** The settings as the integration reads them at its first use, after a start of the server. */
    private static void connect() {
        // Reloads the connection map from the file that settings or stop just wrote; without this
        // the integration keeps the settings it read before.
        PMPIntegration.connectionMap = NCMPullCredentialsUtil.getInstance().getPMPConnMap();
        PMPIntegration.getPasswordSyncStatus();
        try {
            // Any exception is swallowed, so a connect that fails neither stops a test's setup nor
            // the class cleanup.
            PMPIntegration.getInstance().checkConnectionAndGetResources();
        } catch (Exception e) {
            // sync off: no connection is made
        }
    }

    private static void settings(String token) throws Exception {
        // The token must equal the manager's "pull-token" for a pull to succeed, and
        // EnableSyncPassword=true turns sync on for the connect that follows.
        Files.write(CONF, ("ServerName=localhost\nServerPort=" + manager.getPort() + "\nAuthToken=" + token + "\nEnableSyncPassword=true\n")
                .getBytes(StandardCharsets.UTF_8));
        connect();
    }

    private static long device(long id, String name) throws Exception {
        // The login "pull-user" is how the manager's account is matched, together with the device
        // name; the old password "old" shows whether a pull changed it.
        return DeviceJobs.device(id, name, "Cisco IOS", "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT"},
                new String[] {"pull-user", "old", "#", ""});
    }

    private static Object password(long id) throws Exception {
        // Reads the stored value of TELNET_Password under the TELNET protocol id, which is the
        // value each test compares.
        return NCMCredentialUtil.getInstance().getNewCredentialValues(id, NCMServerUtil.getProtocolId("TELNET"), new String[] {"TELNET_Password"})
                .get("TELNET_Password");
    }

    @Test
    public void pullStoresEachDevicesPasswordFromThePasswordManager() throws Exception {
        settings("pull-token");
        long first = device(940321L, "pull-r1");
        long second = device(940322L, "pull-r2");
        assertEquals("Retrieve Password SUCCESS", DeviceJobs.job("/NCMPullCredentials.do?RESOURCEID=" + first + "&RESOURCEID=" + second, first, second));
        assertEquals("pw-one", password(first));
        assertEquals("pw-two", password(second));
    }

    @Test
    public void pullFindsTheAccountOfADeviceWhoseNameHasSpaces() throws Exception {
        settings("pull-token");
        long id = device(940324L, "pull core r4");
        assertEquals("Retrieve Password SUCCESS", DeviceJobs.job("/NCMPullCredentials.do?RESOURCEID=" + id, id));
        assertEquals("pw-four", password(id));
    }

    @Test
    public void pullOfAnAccountThePasswordManagerLacksKeepsThePassword() throws Exception {
        settings("pull-token");
        long id = device(940323L, "pull-r3");
        // The manager holds "pull-r3" only under user "other", so no account matches the device's
        // login "pull-user": the job reports failure and the password stays "old".
        assertEquals("Retrieve Password Failed FAILURE", DeviceJobs.job("/NCMPullCredentials.do?RESOURCEID=" + id, id));
        assertEquals("old", password(id));
    }
}
