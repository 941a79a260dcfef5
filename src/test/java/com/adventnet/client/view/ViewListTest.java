package com.adventnet.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The views of the view list, shown through the started program on two devices of the database. */
public class ViewListTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.device(972001L, "v20-router");
        TestServer.device(972002L, "v20-switch");
        TestServer.sql("INSERT INTO NetworkElement (resourceid, networkelementname) VALUES (?, 'v20-router'), (?, 'v20-switch')", 972001L, 972002L);
        // the switch's rows that the retrievers' lists narrow to: a labelled configuration, a draft, a
        // profile's credential, compliance results, change rules and a schedule of admin's
        TestServer.sql("INSERT INTO NCMConfigFile (file_id, file_format, file_type) VALUES (972002, 'Text', 'Running')");
        TestServer.sql("INSERT INTO NCMResourceConfigFile (resourceid, file_id) VALUES (972002, 972002)");
        TestServer.sql("INSERT INTO NCMVersion (version_id, version_no, timestamp) VALUES (972002, 1, now())");
        TestServer.sql("INSERT INTO NCMConfigFileVersion (version_id, file_id) VALUES (972002, 972002)");
        TestServer.sql("INSERT INTO NCMLabel (label_id, label_name) VALUES (972002, 'v20-label')");
        TestServer.sql("INSERT INTO NCMConfigFileVersionLabel (version_id, label_id, file_id) VALUES (972002, 972002, 972002)");
        TestServer.sql("INSERT INTO NCMDraft (draft_id, draft_name, owner_name) VALUES (972002, 'v20-switch-draft', 'admin')");
        TestServer.sql("INSERT INTO NCMResourceDraft (draft_id, resourceid) VALUES (972002, 972002)");
        TestServer.sql("INSERT INTO NCMCredentialValue (credentialid, resourceid) VALUES (972002, 972002)");
        TestServer.sql("INSERT INTO NCMCredentialProfileValue (credentialid, profileid) VALUES (972002, 972020)");
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name) VALUES (972030, 'v20-policy')");
        TestServer.sql("INSERT INTO NCMCompRuleGroup (comprulegroup_id, comprulegroup_name) VALUES (972031, 'v20-group')");
        TestServer.sql("INSERT INTO NCMComplianceRule (comprule_id, comprule_name) VALUES (972032, 'v20-rule')");
        TestServer.sql("INSERT INTO NCMPolicyToRuleGrpMap (comppolicy_id, comprulegroup_id) VALUES (972030, 972031)");
        TestServer.sql("INSERT INTO NCMRuleGroupToRuleMap (comprulegroup_id, comprule_id) VALUES (972031, 972032)");
        TestServer.sql("INSERT INTO NCMResourceRuleStatus (resourceid, comprule_id, status) VALUES (972002, 972032, 'Violation')");
        TestServer.sql("INSERT INTO NCMChangeMgmtRule (rule_id, rule_name, created_by) VALUES (972040, 'v20-switch-rule', 'admin'), (972041, 'v20-switch-group-rule', 'admin')");
        TestServer.sql("INSERT INTO NCMCMRuleDGMap (rule_id, device_group_id, associated_by_id) SELECT 972041, 972042, login_id FROM AaaLogin WHERE name = 'admin'");
        TestServer.sql("INSERT INTO Schedule (schedule_id, schedule_name) VALUES (972050, 'v20-switch-backup')");
        TestServer.sql("INSERT INTO NCMSchedule (schedule_id, login_id, task_type) SELECT 972050, login_id, 'Configuration Backup' FROM AaaLogin WHERE name = 'admin'");
    }

    static String show(String path) throws Exception {
        String[] page = TestServer.get("/" + path);
        assertEquals(path + ": " + page[1], "200", page[0]);
        return page[1];
    }

    @Test
    public void tableViewsListTheirRows() throws Exception {
        for (String view : new String[] {"NCMNetInventoryView", "UserSpecificDeviceListingView", "DeviceGroupView", "MyReportView",
                "NCMConfigurationView", "NCMBackupStatusView", "NCMConfigurationConflictView", "NCMConfigChangedDevicesView",
                "ConfigChangeTrendView", "NCMComplianceCustomReportsView", "PolicyDataView"}) {
            assertTrue(view, show(view + ".cc").contains("v20-switch"));
        }
        for (String view : new String[] {"UserSpecificDeviceGroupListingView", "ConfigView", "CurrLabelConflictReportTableRAView",
                "NCMUserAuditReportView", "TemplateExecuctionResultView", "NCMDDCompDataView", "ChangeMgmtView", "NCMChangeView",
                "DGSwitchDataView", "NCMRGInPolicyTableView", "SPM_DG_View"}) {
            assertTrue(view, show(view + ".cc").contains("tableComponent"));
        }
        long allDevices = TestServer.count("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'All Devices Group'");
        long allDevicesQuery = TestServer.count("SELECT selectqueryid FROM NCMDeviceGroup WHERE device_group_id = ?", allDevices);
        for (String path : new String[] {"NCMComplianceCustomReportPolicyView.cc?POLICYIDS=972030", "NCMComplianceCustomReportRuleGroupView.cc?RGIDS=972031",
                "NCMScheduleListView.cc", "DGAssociateRuleView.cc?DEVICE_GROUP_ID=972042", "DeviceGroupRuleListView.cc?DEVICE_GROUP_ID=972042",
                "NCMDevicePropDraftView.cc?RESOURCEID=972002", "DownloadView.cc?RESOURCEID=972002&SELECTEDLABEL=v20-label",
                "NCMConfigView_DG_View.cc?DEVICE_GROUP_ID=" + allDevices, "ReferedResourceView.cc?PROFILEID=972020", "UserDevicesView.cc?QUERY_ID=" + allDevicesQuery}) {
            assertTrue(path, show(path).contains("v20-switch"));
        }
    }

    @Test
    public void sqlViewsRunTheirQueries() throws Exception {
        TestServer.sql("INSERT INTO NCMSnmpInterface (resourceid, ifindex, ifname) VALUES (?, 7, 'v20-port-7')", 972002L);
        assertTrue(show("SPM_DD_View.cc?RESOURCEID=972002").contains("v20-port-7"));
        assertTrue(show("NCMDGCompDataView.cc?DEVICE_GROUP_ID=1").contains("tableComponent"));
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
        assertTrue(show("NCMCustomReportsView.pdf").startsWith("%PDF"));
        assertTrue(show("NCMConfigFileDiffView.pdf").startsWith("%PDF"));
    }
}
