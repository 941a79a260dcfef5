/*
 * Drives the started server through its web pages, using devices reached over telnet through
 * DeviceStandIn objects and rows written straight into the database. The class setup creates a
 * router and a switch, takes one backup of the router, and keeps the ids that several tests need.
 * Some tests add more devices, users, rules, schedules or reports, so database rows pile up across
 * the whole class run. Pages are fetched through show, which fails on any status other than 200.
 * Asynchronous jobs, such as a scheduled backup or an upload, are awaited by polling an audit
 * table with a bounded number of short sleeps.
 */
package com.adventnet.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.report.ReportPdfTest;
import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.start.TestServer;

import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * The pages of a group, a user, a schedule and a device's versions through the started program, on
 * a router and a switch of the database.
 */
public class DevicePagesTest {

    private static final long ROUTER = 973001L;

    private static final long SWITCH = 973002L;

    private static final long SWITCH2 = 973003L;

    private static final long ROUTER2 = 973004L;

    private static final long FORTIGATE = 973005L;

    /**
     * The id of the 'All Devices Group', read once in start and used by the group and sync pages.
     */
    private static long allDevices;

    /**
     * The router's latest configuration version after the backup in start. The version, draft,
     * label and upload tests all build on it.
     */
    private static Long version;

    /**
     * Every DeviceStandIn this class starts, including those added inside tests, so that stop can
     * shut all of them down.
     */
    private static final List<DeviceStandIn> STANDINS = new ArrayList<DeviceStandIn>();

    @BeforeClass
    public static void start() throws Exception {
        // The server has to be running before any device is created, because device writes through
        // DeviceJobs and TestServer.
        TestServer.start();
        device(ROUTER, "pages-router", "Cisco IOS");
        device(SWITCH, "pages-switch", "Cisco IOS Switch");
        // Only the switch gets a CiscoSwitch row. This is what lets SPM_DG_DetailsView list the
        // switch but not the router.
        TestServer.sql("INSERT INTO CiscoSwitch (resourceid) VALUES (?)", SWITCH);
        allDevices = TestServer.count("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'All Devices Group'");
        // The backup must report SUCCESS before latestVersion is read. Otherwise version could
        // name no configuration at all.
        assertTrue(DeviceJobs.backupNow(ROUTER).endsWith("SUCCESS"));
        version = DeviceJobs.latestVersion(ROUTER);
    }

    @AfterClass
    public static void stop() throws Exception {
        for (DeviceStandIn standIn : STANDINS) {
            standIn.stop();
        }
    }

    /** A device of the type on a device stand-in reached over telnet. */
    private static void device(long id, String name, String type) throws Exception {
        // The configuration text is what a backup of this device returns. Its ntp server line is
        // looked for later in the version details page.
        DeviceStandIn standIn = new DeviceStandIn("pages-admin", "pages-secret", "hostname " + name + "\n!\nntp server 192.0.2.30\n!\nend\n");
        STANDINS.add(standIn);
        // The telnet port passed to the device is the one startTelnet returns, and the login and
        // prompts match what DeviceStandIn was given.
        DeviceJobs.device(id, name, type, "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT", "TELNET_PORT"},
                new String[] {"pages-admin", "pages-secret", "Router>", "Router#", String.valueOf(standIn.startTelnet(0))});
        TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", id);
        DeviceJobs.connection(id, name);
    }

    private static String show(String path) throws Exception {
        String[] page = TestServer.get(path);
        // page[0] holds the status and page[1] the body. The body goes into the failure message so
        // a wrong page can be seen.
        assertEquals(path + ": " + page[1], "200", page[0]);
        return page[1];
    }

    @Test
    public void groupAndOperatorListTheirDevices() throws Exception {
        String group = show("/DeviceGroupView.cc?DEVICE_GROUP_ID=" + allDevices);
        assertTrue(group, group.contains("pages-router") && group.contains("pages-switch"));
        String switches = show("/SPM_DG_DetailsView.cc?DEVICE_GROUP_ID=" + allDevices);
        assertTrue(switches, switches.contains("pages-switch") && !switches.contains("pages-router"));
        // The new operator may see only the router, through SpecificDevice with ROUTER as the only
        // selected device.
        TestServer.post("/UserAdminView.ve", "EVENT_TYPE=Add&loginName=pages-operator&password=Pages-first!&roles=Operator&emailaddress=pages@example.com"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=" + ROUTER);
        // The CookieManager keeps the operator's session apart from the default one. The first GET
        // opens that session before the login form is posted.
        CookieManager operator = new CookieManager();
        TestServer.request(operator, "GET", "/UserSpecificDeviceListingView.cc", null, null);
        String[] signIn = TestServer.request(operator, "POST", "/j_security_check", "application/x-www-form-urlencoded",
                "j_username=pages-operator&j_password=Pages-first%21".getBytes(StandardCharsets.UTF_8));
        // signIn[2] is read as the URL the login sends the browser on to, and its path and query
        // are fetched within the same session.
        String list = TestServer.request(operator, "GET", new URL(signIn[2]).getFile(), null, null)[1];
        assertTrue(list, list.contains("pages-router") && !list.contains("pages-switch"));
    }

    @Test
    public void scheduleHistoryListsItsRuns() throws Exception {
        HashMap once = TestServer.onceSoon();
        // The one-off run is set to start five seconds from now, so the server picks it up while
        // the poll below waits.
        once.put("START_DATE", System.currentTimeMillis() + 5000);
        Object id = DevicePollingUtils.getInstance().createSchedule("pages-once", "ncm@127.0.0.1", new String[] {"admin@127.0.0.1"},
                TestServer.selectedDevice(973099L), once, 1L, "Configuration Backup", "true", "true", "false").getFirstValue("Schedule", "SCHEDULE_ID");
        // Polls for up to 600 times 100 ms, about a minute, until the schedule has its first audit
        // row. After that the page is expected to show that row's status.
        for (int i = 0; i < 600 && TestServer.count("SELECT count(*) FROM Schedule_Audit WHERE schedule_id = ?", id) == 0; i++) {
            Thread.sleep(100);
        }
        String runs = show("/NCMScheduleAuditView.cc?SCHEDULE_ID=" + id);
        assertTrue(runs, runs.contains("tableComponent") && runs.contains(String.valueOf(DeviceJobs.value("SELECT status FROM Schedule_Audit WHERE schedule_id = ?", id))));
    }

    @Test
    public void deviceChangeRuleTabListsItsRules() throws Exception {
        // Of the two rules, only the first is tied to the router through RESOURCEID. The device
        // tab must list only that one, and the associate view only the other.
        TestServer.post("/ChangeMgmtViewController.ve", "RULE_NAME=pages-router-rule&RULE_DESCR=d&CONDITION=2&CHANGETYPECONDITION=1&RESOURCEID=" + ROUTER);
        TestServer.post("/ChangeMgmtViewController.ve", "RULE_NAME=pages-other-rule&RULE_DESCR=d&CONDITION=2&CHANGETYPECONDITION=1");
        String tab = show("/NCMDevicePropCMView.cc?RESOURCEID=" + ROUTER);
        assertTrue(tab, tab.contains("pages-router-rule") && !tab.contains("pages-other-rule"));
        String toAssociate = show("/NCMDPAssociateRulesView.cc?RESOURCEID=" + ROUTER);
        assertTrue(toAssociate, toAssociate.contains("pages-other-rule") && !toAssociate.contains("pages-router-rule"));
    }

    @Test
    public void versionAndDraftDetailsShowTheConfiguration() throws Exception {
        assertTrue(show("/NCMConfigFileDetailsView.cc?VERSION_ID=" + version).contains("ntp server 192.0.2.30"));
        TestServer.post("/NCMCreateNewDraftView.ve", "RESOURCEID=" + ROUTER + "&VERSION_ID=" + version + "&DRAFT_NAME=pages-draft&ANNOTATION=pages&FILE_CONTENTS=hostname+pages-draft%0A");
        // The draft's id is read back by its name, because the POST does not return it.
        long draft = TestServer.count("SELECT draft_id FROM NCMDraft WHERE draft_name = 'pages-draft'");
        assertTrue(show("/NCMDraftDetailsView.cc?RESOURCEID=" + ROUTER + "&DRAFT_ID=" + draft).contains("hostname pages-draft"));
        // an upload of the draft scheduled for later tells so on the page that follows
        String later = show("/NCMDraftDetailsView.ve?RESOURCEID=" + ROUTER + "&DRAFT_ID=" + draft + "&downloadoptions=Running&DOWNLOAD_OPTION=DOWNLOAD_LATER&COMMENT=pages"
                + "&SCHEDULE_DATE=" + new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date(System.currentTimeMillis() + 86400000L)) + "&SCHEDULE_HOUR=10&SCHEDULE_MINUTE=30");
        // The scheduled date is formatted as MM/dd/yyyy, a day ahead of now. The page must not
        // leak the raw ADDITIONAL_PARAMS name.
        assertTrue(later, later.contains("The draft upload has been scheduled.") && !later.contains("ADDITIONAL_PARAMS"));
        // the version is its own baseline: the diff fails and says why
        assertEquals("{\"STATUS\":\"SUCCESS\",\"STATUS_MESSAGE\":\"The label pages-label has been associated with the current configurations.\"}",
                TestServer.post("/NCMBulkLabelAssociateView.ve", "resourceIdslist=" + ROUTER + "&LABEL_NAME=New+Label&NEW_LABEL_NAME=pages-label&DESCRIPTION=pages")[1]);
        assertTrue(show("/NCMDiffWithBaselineAction.do?VERSION_ID=" + version + "&LABEL_NAME=pages-label").contains("is same as the Baseline Version"));
    }

    @Test
    public void diffWithBaselineOfADeviceWithoutBaselineSaysSo() throws Exception {
        // Asks for a diff against the BASELINE label, which is never associated with the router in
        // this class, so the page has to say that nothing carries the label.
        assertTrue(show("/NCMDiffWithBaselineAction.do?VERSION_ID=" + version + "&LABEL_NAME=BASELINE").contains("carries the given label"));
    }

    @Test
    public void uploadAndSyncEndOnTheMainPage() throws Exception {
        // The number of audit rows before the upload is the baseline the poll compares against.
        long audits = TestServer.count("SELECT count(*) FROM NCMOperationAudit WHERE resourceid = ?", ROUTER);
        String upload = show("/NCMConfigFileDetailsView.ve?EVENT_TYPE=Download&DOWNLOAD_OPTION=DOWNLOAD_NOW&VERSION_ID=" + version + "&RESOURCEID=" + ROUTER);
        assertTrue(upload, upload.contains("mc_loading"));
        // Waits at most 300 times 100 ms, about 30 seconds, for a new audit row. The upload runs
        // after the page has already answered with its loading marker.
        for (int i = 0; i < 300 && TestServer.count("SELECT count(*) FROM NCMOperationAudit WHERE resourceid = ?", ROUTER) == audits; i++) {
            Thread.sleep(100);
        }
        assertEquals("Upload SUCCESS", DeviceJobs.lastAudit(ROUTER));
        // a FortiGate has no sync operation: the result names it
        DeviceJobs.device(FORTIGATE, "pages-fortigate", "FortiGate", "REST", new String[0], new String[0]);
        // RESOURCEID is given three times, one value per device, and the resulting page names
        // every device it synced or skipped.
        String sync = show("/NCMConfigSyncAction.do?RESOURCEID=" + ROUTER + "&RESOURCEID=" + SWITCH + "&RESOURCEID=" + FORTIGATE);
        assertTrue(sync, sync.contains("mc_loading") && sync.contains("pages-router") && sync.contains("pages-switch")
                && sync.contains("Devices without a sync operation: pages-fortigate"));
    }

    /** Saves a custom report of the devices of the device type on the custom report page and opens it; gives its page and the text of its PDF. */
    private static String[] customReport(String name, String personalityName, String columns, long... ids) throws Exception {
        // Needs at least two ids, and only ids[0] and ids[1] are sent. The device type is turned
        // into its personality id through its name.
        long personality = TestServer.count("SELECT personalityid FROM NCMPersonality WHERE personalityname = ?", personalityName);
        String saved = show("/NCMCustomReportsView.ve?EVENT_TYPE=Save&REPORT_TYPE_VAL=network_report&REPORT_NAME=" + name + "&REP_DESCRIPTION=d&COLUMNS=" + columns
                + "&PERSONALITY=" + personality + "&REPORT_OPTION=SelectDevices&DEVICESSELECTED=" + ids[0] + "," + ids[1] + "&IS_CREATE=true");
        assertTrue(saved, saved.contains("The report " + name + " has been saved."));
        // The saved report is opened as /name.cc by its id. Its PDF comes from /name.pdf.
        String report = show("/" + name + ".cc?CUSTOMREPORTID=" + TestServer.count("SELECT customreportid FROM NCMCustomReports WHERE customreportname = ?", name));
        return new String[] {report, ReportPdfTest.pdfText("/" + name + ".pdf")};
    }

    @Test
    public void customReportsOfTwoSwitchesAndOfTwoRoutersOpenWithTheirRows() throws Exception {
        device(SWITCH2, "pages-switch2", "Cisco IOS Switch");
        TestServer.sql("INSERT INTO CiscoSwitch (resourceid, dramsize) VALUES (?, '256MB')", SWITCH2);
        TestServer.sql("INSERT INTO NEDetails (resourceid, systemlocation) VALUES (?, 'pages-rack'), (?, 'pages-rack')", SWITCH, SWITCH2);
        // saved first thing after the start, with no custom report form shown before
        String[] report = customReport("pages-report", "CiscoSwitch", "SYSTEMLOCATION,DRAMSIZE", SWITCH, SWITCH2);
        // split("pages-rack") gives 3 pieces when the text occurs twice away from the end, as in
        // "a pages-rack b pages-rack c". That means both switches carry a location row.
        assertTrue(report[0], report[0].contains("DRAM SIZE") && report[0].contains("pages-switch2") && report[0].contains("256MB") && report[0].split("pages-rack").length == 3);
        assertTrue(report[1], report[1].contains("256MB") && report[1].split("pages-rack").length == 3);
        // Cisco IOS has no table of its own: the report takes its columns from the tables of every device
        device(ROUTER2, "pages-router2", "Cisco IOS");
        TestServer.sql("UPDATE NCMResource SET model = 'pages-2901', osversion = '15.1' WHERE resourceid IN (?, ?)", ROUTER, ROUTER2);
        TestServer.sql("INSERT INTO NEDetails (resourceid, systemlocation) VALUES (?, 'pages-room'), (?, 'pages-room')", ROUTER, ROUTER2);
        String[] routers = customReport("pages-routers", "CiscoIOS", "MODEL,OSVERSION,SYSTEMLOCATION", ROUTER, ROUTER2);
        assertTrue(routers[0], routers[0].contains("pages-router2") && routers[0].split("pages-2901").length == 3 && routers[0].split("pages-room").length == 3);
        // each device under its own heading
        assertTrue(routers[1], routers[1].split("pages-2901").length == 3 && routers[1].split("pages-router2", -1).length == 3);
    }

    @Test
    public void customReportHoldsDevicesWithoutLocationOrInterface() throws Exception {
        TestServer.device(973006L, "pages-bare1");
        TestServer.device(973007L, "pages-bare2");
        // Removing the NEComponent rows of the second device leaves it with no interface, and the
        // report must still list it.
        TestServer.sql("DELETE FROM NEComponent WHERE networkelementid = ?", 973007L);
        String[] report = customReport("pages-bare", "CiscoIOS", "ADDRESS,SYSTEMLOCATION", 973006L, 973007L);
        assertTrue(report[0], report[0].contains("pages-bare1") && report[0].contains("pages-bare2"));
        assertTrue(report[1], report[1].contains("pages-bare1") && report[1].contains("pages-bare2"));
    }
}
