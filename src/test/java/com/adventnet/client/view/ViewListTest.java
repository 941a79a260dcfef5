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
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype, simulated) VALUES (?, ?, 'Router', false), (?, ?, 'Switch', false)",
                972001L, "v20-router", 972002L, "v20-switch");
        TestServer.sql("INSERT INTO NCMResource (resourceid, model, osversion) VALUES (?, 'R-1', '15.1'), (?, 'S-2', '9.3')", 972001L, 972002L);
        TestServer.sql("INSERT INTO NetworkElement (resourceid, networkelementname) VALUES (?, 'v20-router'), (?, 'v20-switch')", 972001L, 972002L);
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
        assertTrue(show("NCMCompPolicyViewDataMenu.ma").contains("tableComponent"));
        assertTrue(show("NCMCustomReportsView.pdf").startsWith("%PDF"));
        assertTrue(show("NCMConfigFileDiffView.pdf").startsWith("%PDF"));
    }
}
