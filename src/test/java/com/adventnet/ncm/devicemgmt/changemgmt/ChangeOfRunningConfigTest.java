package com.adventnet.ncm.devicemgmt.changemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.api.APIUtil;
import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/**
 * A Cisco IOS device whose administrator adds a line to its running configuration without saving it: the next backup
 * runs the device's change management rule (trap and syslog message to listeners on this machine) and its compliance
 * check, and finds the running configuration in conflict with the startup one.
 */
public class ChangeOfRunningConfigTest {

    private static final long ID = 953201L;

    /**
     * Admin's API key, read once in start; api sends it with every compliance call.
     */
    private static String key;

    private static DeviceStandIn device;

    /**
     * Loopback UDP socket on a port the system picks; the rule's trap target points at its port,
     * and the first test reads one datagram from it.
     */
    private static DatagramSocket trap;

    /**
     * Same as trap, but for the rule's syslog target.
     */
    private static DatagramSocket syslog;

    /**
     * In-process SMTP server; the program's mail settings point at it, so the rule's mail is
     * received here.
     */
    private static GreenMail smtp;

    /**
     * The order matters: the first backup runs before any rule or policy exists, and only the
     * second backup, after the edit, is the one the rule, the policy and the conflict check act
     * on.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        key = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
        device = new DeviceStandIn("running-admin", "running-secret", "hostname running-r1\n!\ninterface GigabitEthernet0/1\n!\nend\n");
        int port = device.startTelnet(0);
        // Credential names and values are matched by position: login name, password, user prompt,
        // enable prompt, port.
        DeviceJobs.device(ID, "running-r1", "Cisco IOS", "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT", "TELNET_PORT"},
                new String[] {"running-admin", "running-secret", "Router>", "Router#", String.valueOf(port)});
        DeviceJobs.connection(ID, "running-r1");
        // The backup must succeed here, otherwise there is no stored configuration for the later
        // backup to be compared with.
        assertEquals("Backup SUCCESS", DeviceJobs.backupNow(ID));
        trap = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The mail server's port comes from freePort, which releases the port before GreenMail
        // binds it.
        smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        // Points the program's outgoing mail at the GreenMail server, without authentication.
        TestServer.get("/MailView.ve?FROM_ADDRESS=running@localhost&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + smtp.getSmtp().getPort() + "&REQ_AUTH=false");
        // the device's first custom column of the inventory (which lists it by its NCMResource row), the others left as they are
        TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", ID);
        // Rack+%2412 decodes to "Rack $12" and %5BNA%5D to "[NA]"; with the rule's subject
        // "$DEVICENAME in $COLUMN1" this yields "running-r1 in Rack $12", which the mail test
        // expects.
        TestServer.post("/EditCustomColumnAction.do", "DEVICE_COUNT_JSP=1&RESOURCEID_0=" + ID + "&COLUMNVALUE1_0=Rack+%2412&COLUMNVALUE2_0=%5BNA%5D&COLUMNVALUE3_0=%5BNA%5D");
        // the device's rule of the change management page: a trap, a syslog message and a mail on a change of the running configuration
        DeviceJobs.signedIn("/ChangeMgmtViewController.ve?RULE_NAME=running-notify&RULE_DESCR=d&CONDITION=2&CHANGETYPECONDITION=1&RESOURCEID=" + ID
                + "&SEND_TRAP=on&HOST=127.0.0.1&PORT=" + trap.getLocalPort() + "&COMMUNITY=public&SEND_SYSLOGMSG=on&SYSLOG_HOST=127.0.0.1&SYSLOG_PORT=" + syslog.getLocalPort()
                + "&SEND_EMAIL=on&TO_ADDRESS=ops@localhost&EMAIL_FORMAT=TEXT&EMAIL_SUBJECT=%24DEVICENAME+in+%24COLUMN1&EMAIL_MESSAGE=%24COLUMN1%2F%24COLUMN2");
        // a policy of the compliance pages, associated with the device
        api("addRule", "COMPRULE_NAME=running-ntp&COMPRULE_DESCR=d&REMEDIATION_DESCR=r&CRITERIA_TYPE=Simple&VIOLATION_SEVERITY=Critical&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp");
        // The rule just added matches the pattern ntp, which the edit below brings in. count
        // returns the first column of the first row, so here it reads the new rule's id. Group,
        // policy and association each need the id created just before them.
        api("addRuleGroup", "RULEGROUP_NAME=running-group&RULEGROUP_DESCR=d&COMPRULE_ID=" + TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 'running-ntp'"));
        api("addCompPolicy", "COMPPOLICY_NAME=running-policy&COMPPOLICY_DESCR=d&CONFIG_TYPE=Running&COMP_CRITERIA=ANY_FAILURE&COMPRULEGROUP_ID="
                + TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = 'running-group'"));
        api("exeAssocCompDev", "COMPPOLICY_ID=" + TestServer.count("SELECT comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'running-policy'") + "&ASSIGNED_RESOURCES=" + ID);
        // the device's administrator adds a line and does not save it
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Sends the telnet exchange as plain lines: login name, password, then configuration
            // commands with no save, so only the running configuration changes.
            socket.getOutputStream().write("running-admin\r\nrunning-secret\r\nconfigure terminal\r\nntp server 10.3.2.1\r\nend\r\nexit\r\n".getBytes(StandardCharsets.UTF_8));
            socket.getInputStream().readAllBytes();
        }
        // This backup finds the changed running configuration and so triggers the rule and the
        // compliance check.
        assertEquals("Backup SUCCESS", DeviceJobs.backupNow(ID));
    }

    @AfterClass
    public static void stop() throws Exception {
        device.stop();
        trap.close();
        syslog.close();
        smtp.stop();
    }

    /**
     * Calls a compliance API method with the admin key and fails on any status but 200, showing
     * the body as the message; returns the body for the caller to inspect.
     */
    private static String api(String call, String query) throws Exception {
        String[] answer = TestServer.get("/api/compliance/" + call + "?apiKey=" + key + "&" + query);
        assertEquals(answer[1], "200", answer[0]);
        return answer[1];
    }

    /**
     * Waits at most 20 seconds for one datagram; receive then throws SocketTimeoutException, which
     * fails the test.
     */
    private static String received(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.setSoTimeout(20000);
        socket.receive(packet);
        // ISO-8859-1 maps every byte to one character, so a binary trap still yields a string in
        // which the ASCII device name can be found.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Number of compliance status rows stored for the device; zero until the check after the
     * second backup has run.
     */
    private static long checked() throws Exception {
        return TestServer.count("SELECT count(*) FROM NCMResourceCompStatus WHERE resourceid = ?", ID);
    }

    @Test
    public void changeSendsTheTrapAndTheSyslogMessageAndIsChecked() throws Exception {
        assertTrue(received(trap).contains("running-r1"));
        assertTrue(received(syslog).contains("CONFIG_TYPE:RUNNING"));
        // Polls up to 100 times, 100 ms apart, so the compliance check gets about 10 seconds
        // before the count is asserted.
        for (int i = 0; i < 100 && checked() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, checked());
    }

    @Test
    public void changeMailNamesTheDeviceAndItsCustomColumn() throws Exception {
        // Waits up to 20 seconds for at least one message; the subject check below reads the first
        // one.
        assertTrue("no mail of the change", smtp.waitForIncomingEmail(20000, 1));
        assertEquals("running-r1 in Rack $12", smtp.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void runningLineMissingFromStartupIsAConflict() throws Exception {
        // The conflict row may be written after the backup returns; it gets the same 10-second
        // poll as the compliance row.
        for (int i = 0; i < 100 && TestServer.count("SELECT count(*) FROM NCMResourcesConfConflict WHERE isconflict AND resourceid = ?", ID) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, TestServer.count("SELECT count(*) FROM NCMResourcesConfConflict WHERE isconflict AND resourceid = ?", ID));
        // the diff page of the startup and the running configuration: the line is added on the running side only
        String page = TestServer.get("/NCMConfigFileDiffView.cc?VERSION_ID=" + version("Startup") + "&VERSION_ID=" + version("Running"))[1];
        // A new line only on the running side, and no deleted line, means startup is the running
        // configuration without the edited line.
        assertTrue(page, page.contains("class=\"diffNewLine\">ntp server 10.3.2.1"));
        assertFalse(page, page.contains("class=\"diffDeletedLine\""));
    }

    /**
     * Latest version id of the device's configuration file of the given type ("Startup" or
     * "Running"), passed twice to the diff page as its two VERSION_ID values.
     */
    private static long version(String fileType) throws Exception {
        return TestServer.count("SELECT max_version_id FROM NCMConfigFileMaxVersion JOIN NCMResourceConfigFile USING (file_id) JOIN NCMConfigFile USING (file_id)"
                + " WHERE resourceid = ? AND file_type = ?", ID, fileType);
    }

    @Test
    public void complianceListsOfTheDeviceHoldItsRows() throws Exception {
        // Waits for the compliance check, so the API lists below already hold the device's rows.
        for (int i = 0; i < 100 && checked() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(api("getDevComplianceList", "deviceId=" + ID).contains("running-policy"));
        long resPolicy = TestServer.count("SELECT resource_policy_id FROM NCMResourcePolicyMap WHERE resourceid = ?", ID);
        String rules = api("getRuleCompliances", "details=true&resPolicyId=" + resPolicy);
        // The device id between commas shows that the rule's compliance details carry the device
        // as a field of their own.
        assertTrue(rules, rules.contains("\"running-ntp\"") && rules.contains("," + ID + ","));
    }
}
