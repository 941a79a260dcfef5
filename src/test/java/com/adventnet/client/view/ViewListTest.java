/*
 * Opens the views of the program's view list through the started server and checks that each one
 * answers with status 200. Most checks also look for the switch's name or the table marker in the
 * page. start builds everything the views read: two devices, two running versions of the switch, a
 * label, a draft, a compliance rule inside a group inside a policy, change rules, a backup
 * schedule and a credential link. The created ids are kept in static fields for the tests to use.
 * Pages go through show, which adds the leading slash and asserts the status. The mail test starts
 * its own SMTP server with GreenMail and always stops it again.
 */
package com.adventnet.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.client.report.ReportPdfTest;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Timestamp;

import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The views of the view list, shown through the started program on two devices of the database. */
public class ViewListTest {

    /**
     * The first of the two versions of the switch, compared with the draft in
     * draftAndRulePagesOfTheSwitchsVersions.
     */
    private static Long version1;

    /**
     * The draft made from the switch's second version. The diff pages and the PDF menu item open
     * it.
     */
    private static long draft;

    private static long rule;

    /**
     * The rule group that holds rule. The policy is created on it, and its id is used by the rule
     * group report and by the policy edit.
     */
    private static long group;

    private static long policy;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.device(972001L, "views-router");
        TestServer.device(972002L, "views-switch");
        // The NetworkElement rows give both devices names in the views that read that table.
        TestServer.sql("INSERT INTO NetworkElement (resourceid, networkelementname) VALUES (?, 'views-router'), (?, 'views-switch')", 972001L, 972002L);
        // the switch's two backed-up running configurations, the later one labelled and a draft made of it
        VersionUtils versions = VersionUtils.getInstance();
        long file = versions.getFileId(972002L, "Running");
        version1 = (Long) versions.checkInNewVersion(file, "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "views", "hostname views\n".getBytes(), "Running").getFirstValue("NCMVersion", "VERSION_ID");
        Long version2 = (Long) versions.checkInNewVersion(file, "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "views", "hostname views\nntp server 192.0.2.2\n".getBytes(), "Running").getFirstValue("NCMVersion", "VERSION_ID");
        TestServer.post("/NCMBulkLabelAssociateView.ve", "resourceIdslist=972002&LABEL_NAME=New+Label&NEW_LABEL_NAME=views-label&DESCRIPTION=views");
        TestServer.post("/NCMCreateNewDraftView.ve", "RESOURCEID=972002&VERSION_ID=" + version2 + "&DRAFT_NAME=views-switch-draft&ANNOTATION=views&FILE_CONTENTS=hostname+views-new%0A");
        // count is used here to read the single id the query selects, not a row count. The same is
        // true for rule, group and policy below.
        draft = TestServer.count("SELECT draft_id FROM NCMDraft WHERE draft_name = 'views-switch-draft'");
        // a rule the switch violates in a group of a policy, and the report's results of the switch
        TestServer.post("/AddCompRuleView.ve", "COMPRULE_NAME=views-rule&COMPRULE_DESCR=d&CRITERIA_TYPE=Simple&VIOLATION_SEVERITY=Major&REMEDIATION_DESCR=&REMEDIATION_TEMPLATE=-1"
                + "&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=snmp-server+location+.*");
        rule = TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 'views-rule'");
        // The group can only be made after rule exists, and the policy after the group. Each step
        // puts the id of the one before into its form.
        TestServer.post("/AddCompRuleGrpView.ve", "RULEGROUP_NAME=views-group&RULEGROUP_DESCR=d&COMPRULE_ID=" + rule);
        group = TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = 'views-group'");
        TestServer.post("/AddCompPolicyView.ve", "COMPPOLICY_NAME=views-policy&COMPPOLICY_DESCR=d&CONFIG_TYPE=Running&COMP_CRITERIA=ANY_FAILURE&COMPRULEGROUP_ID=" + group);
        policy = TestServer.count("SELECT comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'views-policy'");
        // Only the 200 status is checked here. The report is opened so the switch has results for
        // the compliance views.
        show("ComplianceCustomReportsVC.cc?RESOURCEIDS=972002&POLICYIDS=" + policy);
        // change rules of admin, one of them on a device group; a backup schedule of the switch; a profile's credential of the switch
        TestServer.post("/ChangeMgmtViewController.ve", "RULE_NAME=views-switch-rule&RULE_DESCR=d&CONDITION=2&CHANGETYPECONDITION=1");
        // This rule is tied to device group 972042, the same group that DGAssociateRuleView and
        // DeviceGroupRuleListView open later.
        TestServer.post("/ChangeMgmtViewController.ve", "RULE_NAME=views-switch-group-rule&RULE_DESCR=d&CONDITION=2&CHANGETYPECONDITION=1&DEVICE_GROUP_ID=972042");
        TestServer.post("/NCMAddScheduleView.ve", "TASK_TYPE=Configuration+Backup&SCHEDULE_NAME=views-switch-backup&EMAIL_RECIPIENTS=&SCHEDULE_TYPE=Daily"
                + "&DAILY_START_TIME_HOUR=3&DAILY_START_TIME_MIN=0&ComponentSelection=SpecificDevice&SELECTEDDEVICES=972002");
        TestServer.sql("INSERT INTO NCMCredentialValue (credentialid, resourceid) VALUES (972002, 972002)");
        // Together with the row above, this ties the switch to profile 972020, so
        // ReferedResourceView can list it.
        TestServer.sql("INSERT INTO NCMCredentialProfileValue (credentialid, profileid) VALUES (972002, 972020)");
    }

    static String show(String path) throws Exception {
        // Callers pass paths without the leading slash. The slash is added here, unlike the show
        // of DevicePagesTest.
        String[] page = TestServer.get("/" + path);
        assertEquals(path + ": " + page[1], "200", page[0]);
        return page[1];
    }

    @Test
    public void tableViewsListTheirRows() throws Exception {
        for (String view : new String[] {"NCMNetInventoryView", "UserSpecificDeviceListingView", "DeviceGroupView", "MyReportView",
                "NCMConfigurationView", "NCMBackupStatusView", "NCMConfigurationConflictView", "NCMConfigChangedDevicesView",
                "ConfigChangeTrendView", "NCMComplianceCustomReportsView", "PolicyDataView"}) {
            // These views must show the switch by name.
            assertTrue(view, show(view + ".cc").contains("views-switch"));
        }
        for (String view : new String[] {"UserSpecificDeviceGroupListingView", "ConfigView", "CurrLabelConflictReportTableRAView",
                "NCMUserAuditReportView", "TemplateExecuctionResultView", "NCMDDCompDataView", "ChangeMgmtView", "NCMChangeView",
                "DGSwitchDataView", "NCMRGInPolicyTableView", "SPM_DG_View"}) {
            // These views only need to render a table, since they may hold no row of the switch.
            assertTrue(view, show(view + ".cc").contains("tableComponent"));
        }
        long allDevices = TestServer.count("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'All Devices Group'");
        // The select query of the 'All Devices Group', which UserDevicesView takes as QUERY_ID.
        long allDevicesQuery = TestServer.count("SELECT selectqueryid FROM NCMDeviceGroup WHERE device_group_id = ?", allDevices);
        for (String path : new String[] {"NCMComplianceCustomReportPolicyView.cc?POLICYIDS=" + policy, "NCMComplianceCustomReportRuleGroupView.cc?RGIDS=" + group,
                "NCMScheduleListView.cc", "DGAssociateRuleView.cc?DEVICE_GROUP_ID=972042", "DeviceGroupRuleListView.cc?DEVICE_GROUP_ID=972042",
                "NCMDevicePropDraftView.cc?RESOURCEID=972002", "DownloadView.cc?RESOURCEID=972002&SELECTEDLABEL=views-label",
                "NCMConfigView_DG_View.cc?DEVICE_GROUP_ID=" + allDevices, "ReferedResourceView.cc?PROFILEID=972020", "UserDevicesView.cc?QUERY_ID=" + allDevicesQuery}) {
            assertTrue(path, show(path).contains("views-switch"));
        }
    }

    @Test
    public void complianceReportOfOneDeviceListsItsRowsAlone() throws Exception {
        // The report of the router alone must not carry rows of the switch.
        assertFalse(show("NCMComplianceCustomReportsView.cc?RESOURCEID=972001").contains("views-switch"));
    }

    @Test
    public void policyComplianceReportWithoutItsPoliciesListsNoRows() throws Exception {
        // The status is not asserted here. Only the absence of the switch's rows is checked when
        // no POLICYIDS is given.
        String[] page = TestServer.get("/NCMComplianceCustomReportPolicyView.cc");
        assertFalse(page[0] + ": " + page[1], page[1].contains("views-switch"));
    }

    @Test
    public void complianceReportPdfShowsTheDetailsOfAnAdvancedRule() throws Exception {
        TestServer.post("/AddCompRuleView.ve", "COMPRULE_NAME=views-advanced-rule&COMPRULE_DESCR=d&CRITERIA_TYPE=Advanced&VIOLATION_SEVERITY=Critical&REMEDIATION_DESCR=&REMEDIATION_TEMPLATE=-1"
                + "&ROWIDX=1&CONDITION_1=80&ADV_ALLOWED_COUNT_1=0&PATTERN_1=ntp+server+.*&ROWIDX=2&COMPARATOR_2=AND&CONDITION_2=90&PATTERN_2=telnet");
        // RULEIDS carries only the new advanced rule's id, and that id is read back by the rule's
        // name.
        String pdf = ReportPdfTest.pdfText("/NCMComplianceCustomReportsView.pdf?RESOURCEIDS=972002&R_NAME=views&R_DESCR=d&R_OPTION=SPECIFIC_DEVICES&SHOW=ALL_RULES&RULEIDS="
                + TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 'views-advanced-rule'"));
        // The PDF must spell out the second condition of the rule as "Should Not Contain telnet".
        assertTrue(pdf, pdf.contains("views-advanced-rule") && pdf.contains("Should Not Contain telnet"));
    }

    @Test
    public void draftAndRulePagesOfTheSwitchsVersions() throws Exception {
        assertTrue(show("NCMDiffWithBaseVersionView.cc?DRAFT_ID=" + draft).contains("Running Configuration"));
        String any = show("NCMDiffWithAnyResultView.cc?DIFF_ID_1=DRAFT_ID%3D" + draft + "&DIFF_ID_2=VERSION_ID%3D" + version1);
        assertTrue(any, any.contains("Base Version") && any.contains("Config File Type"));
        String test = show("RuleAdhocTestResultView.cc?ComponentSelection=SpecificDevice&SELECTEDDEVICES=972002&CONFIG_TYPE=Running&COMPRULE_ID=" + rule);
        // The ad hoc test of rule on the switch must report the switch's id and one Major
        // violation.
        assertTrue(test, test.contains("RESID_LIST=[972002]") && test.contains("VIO_MAJOR_COUNT=1"));
    }

    @Test
    public void policyDataMailedAsPdfListsADeviceOfThePolicyWithoutResults() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            // The mail server settings point at the GreenMail port, so the report mail below lands
            // there.
            TestServer.get("/MailView.ve?FROM_ADDRESS=views@localhost&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + smtp.getSmtp().getPort() + "&REQ_AUTH=false");
            // the router joins the policy unchecked, so it has no results yet
            TestServer.post("/PolicyDeviceAssociationView.ve", "COMPPOLICY_ID=" + policy + "&ASSIGNED_RESOURCES=972001&RUNCOMPCHECK_STATUS=false");
            assertTrue(show("PolicyDataView.cc?COMPPOLICY_ID=" + policy).contains("views-router"));
            TestServer.post("/NCMEmailReportView.ve", "PDF_HANDLER_VIEW=PolicyDataView&CUSTOMIZE_DATA_VIEWNAME=PolicyDataView&COMPPOLICY_ID=" + policy
                    + "&TITLE=Policy+Data&TO_ADDRESS=ops@localhost");
            // Waits up to 30 seconds for exactly one message.
            assertTrue("mailed", smtp.waitForIncomingEmail(30000, 1));
            MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
            // The second body part, index 1, is read as the PDF, and its text must name the
            // router.
            String pdf = ReportPdfTest.text(IOUtils.toByteArray(parts.getBodyPart(1).getInputStream()));
            assertTrue(pdf, pdf.contains("views-router"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void policyEditedByAnotherUserKeepsItsCreator() throws Exception {
        UserManagementUtil.createUser("views-editor", "Views-secret!", "Administrator", false, null, null);
        // The edit is posted in a session signed in as views-editor, so the server records that
        // user as the one who last changed the policy.
        TestServer.request(TestServer.signIn("views-editor", "Views-secret!"), "POST", "/AddCompPolicyView.ve", "application/x-www-form-urlencoded", ("COMPPOLICY_ID=" + policy
                + "&COMPPOLICY_NAME=views-policy&COMPPOLICY_DESCR=edited&CONFIG_TYPE=Running&COMP_CRITERIA=ANY_FAILURE&COMPRULEGROUP_ID=" + group).getBytes("UTF-8"));
        // A count of 1 means a single row has the new description, still names admin as its
        // creator, and names views-editor as the last one to modify it.
        assertEquals(1L, TestServer.count("SELECT count(*) FROM NCMCompliancePolicy WHERE comppolicy_id = ? AND description = 'edited' AND created_by = 'admin'"
                + " AND last_modified_by = 'views-editor'", policy));
    }

    @Test
    public void diffPagesShowTheMarkupOfAConfigurationAsText() throws Exception {
        VersionUtils versions = VersionUtils.getInstance();
        long file = versions.getFileId(972001L, "Running");
        Object[] ids = new Object[2];
        String[] configs = {"hostname views-router\n", "hostname views-router\nbanner motd ^C<Authorized access only>^C\n"};
        for (int k = 0; k < 2; k++) {
            // Two versions of the router are checked in, and the second adds a banner with angle
            // brackets.
            ids[k] = versions.checkInNewVersion(file, "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "views", configs[k].getBytes(), "Running").getFirstValue("NCMVersion", "VERSION_ID");
        }
        for (String path : new String[] {"NCMConfigFileDiffView.cc?FIRST_VERSION_ID=" + ids[0] + "&SECOND_VERSION_ID=" + ids[1],
                "NCMDiffWithAnyResultView.cc?DIFF_ID_1=VERSION_ID%3D" + ids[0] + "&DIFF_ID_2=VERSION_ID%3D" + ids[1]}) {
            String page = show(path);
            // The brackets must come through escaped as &lt; and &gt;, and must never appear as
            // raw markup.
            assertTrue(page, page.contains("banner motd ^C&lt;Authorized access only&gt;^C") && !page.contains("<Authorized"));
        }
    }

    @Test
    public void sqlViewsRunTheirQueries() throws Exception {
        // An interface row of the switch, written straight into the table, which the SQL view
        // SPM_DD_View must list.
        TestServer.sql("INSERT INTO NCMSnmpInterface (resourceid, ifindex, ifname) VALUES (?, 7, 'views-port-7')", 972002L);
        assertTrue(show("SPM_DD_View.cc?RESOURCEID=972002").contains("views-port-7"));
        assertTrue(show("NCMDGCompDataView.cc?DEVICE_GROUP_ID=1").contains("tableComponent"));
        // These two views are only required to run their queries and answer with 200.
        show("MyReportSQLView.cc");
        show("NCMComplianceSQLView.cc?COMPPOLICY_ID=1");
    }

    @Test
    public void pagesMenuItemsAndPdfViewsOfTheList() throws Exception {
        assertTrue(show("DisasterRecoveryView.cc").contains("TO_ADDRESS_DISPLAY"));
        show("ExportConfigurationView.cc");
        show("NCMPasswordFromPMPView.cc");
        show("NCMTemplateFilePreview.cc");
        show("NCMImportImageView.cc");
        assertTrue(show("NCMCompPolicyViewDataMenu.ma").contains("tableComponent"));
        // A PDF response begins with the "%PDF" header.
        assertTrue(show("NCMCustomReportsView.pdf").startsWith("%PDF"));
        assertTrue(show("NCMConfigFileDiffView.pdf?DIFF_TYPE=6&DRAFT_ID=" + draft).startsWith("%PDF"));
    }
}
