/*
 * Each test builds fresh devices from DeviceStandIn objects on loopback, registers them through
 * DeviceJobs under ids counted up from 950100, and drives a job through the server's web actions,
 * REST API or schedule utilities. Results are checked on the device object's running and startup
 * configuration as well as in the versions and audits the product stored. Most tests run the job
 * on one device reached over telnet and one reached over SSH, both made by devices(). Each
 * DeviceStandIn created is kept in STANDINS, and stop() shuts them all down once the class has
 * run.
 */
package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.devicemgmt.schedule.NCMPeriodicScheduleUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.start.TestServer;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/**
 * The configuration jobs on Cisco IOS devices (the shipped device type) through the started
 * program, each on a device reached over telnet and one reached over SSH: backup now, upload of a
 * draft, startup/running sync and rollback, as the UI asks for them.
 */
public class CLIConfigurationJobsTest {

    private static final String USER = "cli-admin";

    private static final String PASSWORD = "cli-secret";

    private static final String ENABLE_PASSWORD = "cli-enable";

    /**
     * Each device() call takes the next id, so ids and names never clash within a run: the first
     * device is 950100, named cli-r950100, the next 950101.
     */
    private static long nextId = 950100L;

    /**
     * Devices are not stopped at the end of each test; they are all stopped together in stop().
     */
    private static final java.util.List<DeviceStandIn> STANDINS = new java.util.ArrayList<DeviceStandIn>();

    /** A device stand-in and the device the product manages it as. */
    private static final class Device {
        final long id;
        final DeviceStandIn standIn;
        /**
         * The telnet port is kept even for an SSH device, because configureAtTheDevice always
         * connects over telnet.
         */
        final int telnetPort;

        Device(long id, DeviceStandIn standIn, int telnetPort) {
            this.id = id;
            this.standIn = standIn;
            this.telnetPort = telnetPort;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        for (DeviceStandIn standIn : STANDINS) {
            standIn.stop();
        }
    }

    /** A Cisco IOS device reached over the protocol, with the password it is given. */
    private static Device device(String protocol, String password) throws Exception {
        // Enable prompt Router# with an empty enable password, so the device gets no enable
        // password.
        return device(protocol, password, "Router#", "");
    }

    /** The same, with the enable password it is given: none ("") for a device without one, else the device's is ENABLE_PASSWORD. */
    private static Device device(String protocol, String password, String enablePrompt, String enablePassword) throws Exception {
        long id = nextId++;
        String name = "cli-r" + id;
        DeviceStandIn standIn = new DeviceStandIn(USER, PASSWORD, "hostname " + name + "\n!\ninterface GigabitEthernet0/1\n ip address 127.0.0.1 255.0.0.0\n!\nend\n");
        STANDINS.add(standIn);
        // An empty value gives the device no enable password; any other value gives it
        // ENABLE_PASSWORD, whatever the product is told. Passing "cli-wrong" therefore leaves the
        // device expecting cli-enable, and the two do not match.
        standIn.setEnablePassword(enablePassword.isEmpty() ? null : ENABLE_PASSWORD);
        // Telnet is started for every device; for an SSH device, the SSH port is what the product
        // is given instead.
        int telnetPort = standIn.startTelnet(0);
        int port = "SSH".equals(protocol) ? standIn.startSsh(0) : telnetPort;
        // The field names take the protocol as prefix, for example SSH_LOGINNAME or TELNET_PORT.
        String[] names = {"LOGINNAME", "PASSWORD", "PROMPT", "ENABLEPROMPT", "PORT", "ENABLEPASSWORD"};
        for (int i = 0; i < names.length; i++) {
            names[i] = protocol + "_" + names[i];
        }
        // The values line up with names one by one: user, password, user prompt Router>, enable
        // prompt, port, enable password.
        DeviceJobs.device(id, name, "Cisco IOS", protocol, names, new String[] {USER, password, "Router>", enablePrompt, String.valueOf(port), enablePassword});
        DeviceJobs.connection(id, name);
        return new Device(id, standIn, telnetPort);
    }

    private static Device[] devices() throws Exception {
        return new Device[] {device("TELNET", PASSWORD), device("SSH", PASSWORD)};
    }

    /** Changes the running configuration at the device's own command line, as its administrator would. */
    private static void configureAtTheDevice(Device device, String line) throws Exception {
        // Sends the whole session at once; readAllBytes returns only when the device closes the
        // connection, which the trailing exit brings about, so the change is in place before the
        // method returns.
        try (Socket socket = new Socket("127.0.0.1", device.telnetPort)) {
            socket.getOutputStream().write((USER + "\r\n" + PASSWORD + "\r\nconfigure terminal\r\n" + line + "\r\nend\r\nexit\r\n").getBytes("UTF-8"));
            socket.getInputStream().readAllBytes();
        }
    }

    private static String backupNow(Device... devices) throws Exception {
        long[] ids = new long[devices.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = devices[i].id;
        }
        // The result is the job's status text, such as "Backup SUCCESS", which the tests compare
        // directly.
        return DeviceJobs.backupNow(ids);
    }

    @Test
    public void backupNowStoresTheRunningAndStartupConfigurationOfEachDevice() throws Exception {
        Device[] devices = devices();
        backupNow(devices);
        for (Device d : devices) {
            // Both configurations must match the device's text exactly, not just contain it.
            assertEquals(d.standIn.getRunningConfig(), DeviceJobs.stored(d.id, "Running"));
            assertEquals(d.standIn.getStartupConfig(), DeviceJobs.stored(d.id, "Startup"));
            assertEquals("Backup SUCCESS", DeviceJobs.lastAudit(d.id));
        }
    }

    @Test
    public void backupNowOfSeveralTakesADeviceWhoseLastOperationOverranItsTime() throws Exception {
        Device[] devices = devices();
        // Marks the SSH device's backup as in progress with an end time of 1 ms, long past, so a
        // backup of several must still take it.
        TestServer.sql("UPDATE NCMOperationStateHolder SET operationstatus = 'INPROGRESS', endtime = 1 WHERE resourceid = ?", devices[1].id);
        backupNow(devices);
        assertEquals("Backup SUCCESS", DeviceJobs.lastAudit(devices[1].id));
    }

    @Test
    public void uploadOfADraftConfiguresTheDeviceAndBacksItUp() throws Exception {
        for (Device d : devices()) {
            // A backup first gives the device a stored Running version for the draft to start
            // from.
            backupNow(d);
            // The draft is the stored configuration with one line added before the closing
            // "!\nend".
            String draft = DeviceJobs.stored(d.id, "Running").replace("!\nend", "snmp-server location cli-lab\n!\nend");
            String name = "cli-draft-" + d.id;
            DeviceJobs.signedIn("/NCMCreateNewDraftView.ve?RESOURCEID=" + d.id + "&VERSION_ID=" + DeviceJobs.latestVersion(d.id) + "&DRAFT_NAME=" + name
                    + "&ANNOTATION=cli&FILE_CONTENTS=" + URLEncoder.encode(draft, "UTF-8"));
            // The draft is found by its name, which the device id makes unique.
            Object draftId = DeviceJobs.value("SELECT draft_id FROM NCMDraft WHERE draft_name = ?", name);
            assertNotNull(draftId);
            // The upload must configure the device and then back it up, which the two checks below
            // confirm.
            assertEquals("Upload SUCCESS", DeviceJobs.job("/NCMDraftDownloadAction.do?DRAFT_ID=" + draftId, d.id));
            assertTrue(d.standIn.getRunningConfig().contains("snmp-server location cli-lab"));
            assertTrue(DeviceJobs.stored(d.id, "Running").contains("snmp-server location cli-lab"));
        }
    }

    @Test
    public void uploadNowOfADraftAVersionOrALabelToADeviceGroupConfiguresEachDeviceOfTheGroup() throws Exception {
        Device[] devices = devices();
        for (Device d : devices) {
            // the inventory row that an addition gives and a device group's query reads
            TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", d.id);
        }
        backupNow(devices);
        String name = "cli-group-" + devices[0].id;
        // The group holds exactly the two devices, each sent as its own SELECTEDDEVICES parameter.
        DeviceJobs.signedIn("/DeviceGroupViewController.ve?DEVICE_GROUP_NAME=" + name + "&GLOBAL_DEVICE_GROUP=true&ComponentSelection=SpecificDevice&SELECTEDDEVICES="
                + devices[0].id + "&SELECTEDDEVICES=" + devices[1].id);
        // Each upload below goes to the group at once, not to single devices.
        String now = "&DOWNLOAD_OPTION=DOWNLOAD_NOW&DEVICE_GROUP_ID=" + DeviceJobs.value("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = ?", name);
        DeviceJobs.signedIn("/NCMCreateNewDraftView.ve?RESOURCEID=" + devices[0].id + "&VERSION_ID=" + DeviceJobs.latestVersion(devices[0].id) + "&DRAFT_NAME=" + name
                + "&ANNOTATION=cli&FILE_CONTENTS=" + URLEncoder.encode("snmp-server location cli-group\n", "UTF-8"));
        // The draft holds a single line and is made from the first device, yet it is uploaded to
        // both.
        assertEquals("Upload SUCCESS", DeviceJobs.job("/DownloadDraftView.ve?downloadoptions=Running&DRAFT_ID="
                + DeviceJobs.value("SELECT draft_id FROM NCMDraft WHERE draft_name = ?", name) + now, devices[0].id, devices[1].id));
        // the first device's later version; then each device's version labelled before its contact is removed
        configureAtTheDevice(devices[0], "snmp-server contact cli-group");
        backupNow(devices[0]);
        // The first device's latest version now includes the contact and is sent to both devices.
        assertEquals("Upload SUCCESS", DeviceJobs.job("/DownloadVersionView.ve?VERSION_ID=" + DeviceJobs.latestVersion(devices[0].id) + now, devices[0].id, devices[1].id));
        // The label marks each device's current version, which by now includes the contact.
        DeviceJobs.signedIn("/NCMBulkLabelAssociateView.ve?resourceIdslist=" + devices[0].id + "&resourceIdslist=" + devices[1].id
                + "&LABEL_NAME=New+Label&NEW_LABEL_NAME=" + name + "&DESCRIPTION=cli");
        for (Device d : devices) {
            // The contact is removed at each device, so only the label upload can bring it back.
            configureAtTheDevice(d, "no snmp-server contact cli-group");
        }
        assertEquals("Upload SUCCESS", DeviceJobs.job("/DownloadLabelView.ve?LABEL_NAME=" + name + now, devices[0].id, devices[1].id));
        for (Device d : devices) {
            // Both lines present on both devices show that the draft and the label uploads each
            // reached the whole group.
            assertTrue(d.standIn.getRunningConfig().contains("snmp-server location cli-group") && d.standIn.getRunningConfig().contains("snmp-server contact cli-group"));
        }
    }

    @Test
    public void syncCopiesTheRunningConfigurationToTheStartupConfiguration() throws Exception {
        for (Device d : devices()) {
            // The change is made on the running configuration only.
            configureAtTheDevice(d, "logging host 192.0.2.7");
            // This precondition shows that the later startup line can only come from the sync.
            assertFalse(d.standIn.getStartupConfig().contains("logging host 192.0.2.7"));
            assertEquals("Copy Running To Startup SUCCESS", DeviceJobs.job("/NCMConfigSyncAction.do?IS_DEVICE_SPECIFIC=true&RESOURCEID=" + d.id, d.id));
            assertTrue(d.standIn.getStartupConfig().contains("logging host 192.0.2.7"));
            // The sync also refreshes the product's stored startup copy.
            assertTrue(DeviceJobs.stored(d.id, "Startup").contains("logging host 192.0.2.7"));
        }
    }

    @Test
    public void rollbackPutsTheDeviceBackToAnEarlierVersion() throws Exception {
        for (Device d : devices()) {
            backupNow(d);
            // The version id is taken before the change, so it names the configuration without the
            // community line.
            Long earlier = DeviceJobs.latestVersion(d.id);
            configureAtTheDevice(d, "snmp-server community cli-community RO");
            backupNow(d);
            assertTrue(DeviceJobs.stored(d.id, "Running").contains("cli-community"));
            assertEquals("Upload SUCCESS", DeviceJobs.job("/NCMConfigVersionBasedDownloadAction.do?VERSION_ID=" + earlier, d.id));
            assertFalse(d.standIn.getRunningConfig().contains("cli-community"));
            // The hostname still present shows that the earlier configuration was applied, not an
            // empty one.
            assertTrue(d.standIn.getRunningConfig().contains("hostname cli-r" + d.id));
        }
    }

    @Test
    public void commandLineTemplateRunsItsCommandsOnEachDevice() throws Exception {
        Device[] devices = devices();
        // The commands are separated by newlines and URL-encoded once, then sent both when the
        // template is made and when it is run.
        String commands = URLEncoder.encode("configure terminal\nsnmp-server contact cli-noc\nend", "UTF-8");
        DeviceJobs.signedIn("/NCMNewTemplateView.ve?EVENT_TYPE=Add&NAME=cli-commands&DESCRIPTION=d&TEMPLATE_TYPE=COMMAND_LINE_MODE&BACKUP_ENABLED=false&CONTENTS=" + commands);
        Object templateId = DeviceJobs.value("SELECT template_id FROM NCMTemplate WHERE template_name = 'cli-commands'");
        // The template is run on both devices in one job, and the job's status is returned for
        // both.
        assertEquals("Script Execution SUCCESS", DeviceJobs.job("/NCMDownloadTemplateView.ve?TEMPLATE_ID=" + templateId + "&TEMPLATE_NAME=cli-commands"
                + "&TEMPLATE_TYPE=COMMAND_LINE_MODE&BACKUP_ENABLED=false&ComponentSelection=SpecificDevice&SELECTEDDEVICES=" + devices[0].id
                + "&SELECTEDDEVICES=" + devices[1].id + "&TEMPLATE_CONTENTS=" + commands, devices[0].id, devices[1].id));
        for (Device d : devices) {
            // Each device carries its own audit entry for the run.
            assertEquals("Script Execution SUCCESS", DeviceJobs.lastAudit(d.id));
            assertTrue(d.standIn.getRunningConfig().contains("snmp-server contact cli-noc"));
        }
    }

    @Test
    public void templateRunThroughTheApiTakesAValueWithAComma() throws Exception {
        Device d = device("TELNET", PASSWORD);
        String commands = URLEncoder.encode("configure terminal\nsnmp-server location %LOC%\nend", "UTF-8");
        DeviceJobs.signedIn("/NCMNewTemplateView.ve?EVENT_TYPE=Add&NAME=cli-location&DESCRIPTION=d&TEMPLATE_TYPE=COMMAND_LINE_MODE&BACKUP_ENABLED=false&CONTENTS=" + commands);
        // The admin user's API key is read from the database for the REST call.
        String key = (String) DeviceJobs.value("SELECT apikey FROM APIKey JOIN APIKeytoUserMap USING (apikeyid) WHERE username = 'admin'");
        // The value "rack 4, row 2" contains a comma; the assertion below needs it applied whole,
        // not cut at the comma.
        String answer = TestServer.post("/DERestAPI", "application/json", "{\"API_KEY\":\"" + key + "\",\"ACTION\":\"EXECUTE_TEMPLATE\",\"IPADDRESS\":\"cli-r" + d.id
                + "\",\"TEMPLATE_NAME\":\"cli-location\",\"TEMPLATE_VARIABLES\":\"LOC=rack 4, row 2\"}")[1];
        assertTrue(answer, answer.contains("\"OPERATION_STATUS\":\"SUCCESS\""));
        assertTrue(d.standIn.getRunningConfig().contains("snmp-server location rack 4, row 2"));
    }

    @Test
    public void scheduledTemplateSendsItsVariableValueAsGiven() throws Exception {
        Device d = device("TELNET", PASSWORD);
        DeviceJobs.signedIn("/NCMNewTemplateView.ve?EVENT_TYPE=Add&NAME=cli-scheduled&DESCRIPTION=d&TEMPLATE_TYPE=COMMAND_LINE_MODE&BACKUP_ENABLED=false&CONTENTS="
                + URLEncoder.encode("configure terminal\nsnmp-server community %COMMUNITY% RO\nend", "UTF-8"));
        // The variable's key keeps its % delimiters, and its value carries '$' characters that
        // must reach the device unchanged.
        HashMap variables = new HashMap();
        variables.put("%COMMUNITY%", "cli-pa$$word");
        // a schedule runs on managed devices only; the licence's count of them is taken before and they count no longer once it has run
        DeviceMgmtUtils.getInstance();
        TestServer.sql("INSERT INTO ManagedStateHolder (resourceid, managed) VALUES (?, true)", d.id);
        try {
            NCMPeriodicScheduleUtil.getInstance().createCustomTemplateSchedule("cli-template", "ncm@127.0.0.1", null,
                    ((Number) DeviceJobs.value("SELECT template_id FROM NCMTemplate WHERE template_name = 'cli-scheduled'")).longValue(),
                    variables, TestServer.selectedDevice(d.id), TestServer.onceSoon(), false, 1L);
            // Polls about 30 seconds (300 × 100 ms) for any community line, since the schedule
            // runs on its own thread.
            for (int i = 0; i < 300 && !d.standIn.getRunningConfig().contains("snmp-server community"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // The device is unmanaged again so that later licence counts on the shared server do
            // not include it.
            TestServer.sql("UPDATE ManagedStateHolder SET managed = false WHERE resourceid = ?", d.id);
        }
        // The message shows the running configuration when the value is wrong.
        assertTrue(d.standIn.getRunningConfig(), d.standIn.getRunningConfig().contains("snmp-server community cli-pa$$word RO"));
    }

    @Test
    public void backupWithAPasswordTheDeviceRefusesFailsAndStoresNoVersion() throws Exception {
        // The device expects PASSWORD, while the product is given cli-wrong.
        Device d = device("TELNET", "cli-wrong");
        assertEquals("Backup FAILURE", backupNow(d));
        // A null latest version means the failed backup stored no version.
        assertEquals(null, DeviceJobs.latestVersion(d.id));
        assertEquals("FAILURE", DeviceJobs.value("SELECT operationstatus FROM NCMOperationStateHolder WHERE resourceid = ?", d.id));
    }

    @Test
    public void backupEntersTheEnableModeWithTheEnablePasswordAndFailsWithAWrongOne() throws Exception {
        Device d = device("TELNET", PASSWORD, "Router#", ENABLE_PASSWORD);
        assertEquals("Backup SUCCESS", backupNow(d));
        assertEquals(d.standIn.getRunningConfig(), DeviceJobs.stored(d.id, "Running"));
        // Because the value is not empty, the device still expects ENABLE_PASSWORD, so the
        // product's cli-wrong is refused.
        Device refused = device("TELNET", PASSWORD, "Router#", "cli-wrong");
        assertEquals("Backup FAILURE", backupNow(refused));
        assertEquals(null, DeviceJobs.latestVersion(refused.id));
    }

    @Test
    public void backupFailsWhenTheDevicePromptNeverComes() throws Exception {
        // The device never shows this enable prompt, so the backup can only end by failing.
        Device d = device("TELNET", PASSWORD, "cli-nosuchprompt#", "");
        assertEquals("Backup FAILURE", backupNow(d));
        assertEquals(null, DeviceJobs.latestVersion(d.id));
    }
}
