/*
 * Fetches report PDFs over HTTP and checks the text extracted from them with the PDF library.
 * pdfText and text are public and static, and ReportTypesTest reuses them for its page links and
 * mailed attachments. Setup creates device 920010 and fills in the address, series and model, OS,
 * and location that the inventory report prints. It also sets the device's last backup time to -1.
 */
package com.adventnet.ncm.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Report PDFs built by ReportPdfUtil, as the program serves them. */
public class ReportPdfTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        long id = 920010L;
        TestServer.device(id, "pdf-inventory-router");
        TestServer.sql("UPDATE IPv4Address SET address = ? WHERE addressid = ?", "192.0.2.10", id);
        TestServer.sql("UPDATE NCMResource SET series = ?, model = ?, ostype = ?, osversion = ? WHERE resourceid = ?", "pdf-series", "pdf-model", "IOS", "15.2", id);
        TestServer.sql("INSERT INTO NEDetails (resourceid, systemlocation) VALUES (?, ?)", id, "pdf-rack-7");
        // The inventory test expects "Not Backedup" for this device, and it relies on this -1 last
        // backup time.
        TestServer.sql("UPDATE NCMOperationStateHolder SET lastbackupoperationtime = ? WHERE resourceid = ?", -1L, id);
    }

    /** GETs a PDF view and returns the text of its pages. */
    public static String pdfText(String path) throws Exception {
        HttpURLConnection con = TestServer.open(path);
        // Status and content type are checked before any bytes are read, so an error page fails
        // here rather than in the PDF parser.
        assertEquals(200, con.getResponseCode());
        assertEquals("application/pdf", con.getContentType());
        try (InputStream in = con.getInputStream()) {
            return text(in.readAllBytes());
        }
    }

    /** The text of the pages of a PDF. */
    public static String text(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        StringBuilder text = new StringBuilder();
        // Page numbers start at 1. A newline after each page keeps the last word of one page from
        // running into the first of the next.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(extractor.getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void networkInventoryReportHoldsTheDevice() throws Exception {
        String text = pdfText("/HardwareInventoryTableReport.pdf?REPORT_RESOURCEID=920010");
        assertTrue(text, text.contains("pdf-inventory-router"));
        assertTrue(text, text.contains("192.0.2.10"));
        assertTrue(text, text.contains("pdf-model"));
        assertTrue(text, text.contains("pdf-rack-7"));
        assertTrue("no backup yet: " + text, text.contains("Not Backedup"));
    }

    @Test
    public void networkInventoryReportOfNoDeviceSaysSo() throws Exception {
        // No device 929999 is created here, so the report has no rows and prints its empty text.
        String text = pdfText("/HardwareInventoryTableReport.pdf?REPORT_RESOURCEID=929999");
        assertTrue(text, text.contains("No Device Available"));
    }

    @Test
    public void deviceGroupComplianceReportListsItsRulesUnderTheSearchOfItsOwnUser() throws Exception {
        // a group of the device with a policy of one rule, made through their pages
        TestServer.get("/DeviceGroupViewController.ve?DEVICE_GROUP_NAME=pdf-group&GLOBAL_DEVICE_GROUP=true&ComponentSelection=SpecificDevice&SELECTEDDEVICES=920010");
        long group = TestServer.count("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'pdf-group'");
        // The rule's pattern is "ntp server .*", with spaces form-encoded as +.
        TestServer.post("/AddCompRuleView.ve", "COMPRULE_NAME=pdf-rule&COMPRULE_DESCR=d&CRITERIA_TYPE=Simple&VIOLATION_SEVERITY=Major&REMEDIATION_DESCR=&REMEDIATION_TEMPLATE=-1"
                + "&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp+server+.*");
        TestServer.post("/AddCompRuleGrpView.ve", "RULEGROUP_NAME=pdf-rules&RULEGROUP_DESCR=d&COMPRULE_ID=" + TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 'pdf-rule'"));
        TestServer.post("/AddCompPolicyView.ve", "COMPPOLICY_NAME=pdf-policy&COMPPOLICY_DESCR=d&CONFIG_TYPE=Running&COMP_CRITERIA=ANY_FAILURE&COMPRULEGROUP_ID="
                + TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = 'pdf-rules'"));
        // POLICY_COUNT=1 tells the form to read one policy id, from POLICY_COUNT_1.
        TestServer.post("/DGManagePolicyAssociationView.ve", "DEVICE_GROUP_ID=" + group + "&POLICY_COUNT=1&POLICY_COUNT_1="
                + TestServer.count("SELECT comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'pdf-policy'"));
        // Each request appends its own SEARCH_VALUE, which is then kept for the user who sent it.
        String report = "/NCMComplianceSQLView.cc?COMPPOLICY_ID=0&DEVICE_GROUP_ID=" + group + "&SEARCH_VALUE=";
        UserManagementUtil.createUser("pdf-auditor", "Pdf-auditor-1!", "Administrator", false, null, null);
        // The admin searches "pdf-search-admin" and the new user searches "pdf-search-auditor" in
        // a session of their own; the PDF, fetched as admin, must then hold only the admin's
        // search.
        TestServer.get(report + "pdf-search-admin");
        assertEquals("200", TestServer.request(TestServer.signIn("pdf-auditor", "Pdf-auditor-1!"), "GET", report + "pdf-search-auditor", null, null)[0]);
        String text = pdfText("/NCMDGCompDataView.pdf?DEVICE_GROUP_ID=" + group + "&SELECTED_TAB=RULES_TAB");
        assertTrue(text, text.contains("pdf-rule") && text.contains("Host Name : pdf-search-admin") && !text.contains("pdf-search-auditor"));
    }
}
