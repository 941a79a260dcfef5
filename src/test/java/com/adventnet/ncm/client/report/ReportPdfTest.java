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
        TestServer.sql("UPDATE NCMOperationStateHolder SET lastbackupoperationtime = ? WHERE resourceid = ?", -1L, id);
    }

    /** GETs a PDF view and returns the text of its pages. */
    public static String pdfText(String path) throws Exception {
        HttpURLConnection con = TestServer.open(path);
        assertEquals(200, con.getResponseCode());
        assertEquals("application/pdf", con.getContentType());
        try (InputStream in = con.getInputStream()) {
            return text(in.readAllBytes());
        }
    }

    /** The text of the pages of a PDF. */
    static String text(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        StringBuilder text = new StringBuilder();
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
        String text = pdfText("/HardwareInventoryTableReport.pdf?REPORT_RESOURCEID=929999");
        assertTrue(text, text.contains("No Device Available"));
    }

    @Test
    public void deviceGroupComplianceReportKeepsTheSearchOfItsOwnUser() throws Exception {
        TestServer.get("/DeviceGroupViewController.ve?DEVICE_GROUP_NAME=pdf-group&GLOBAL_DEVICE_GROUP=true&ComponentSelection=SpecificDevice&SELECTEDDEVICES=920010");
        long group = TestServer.count("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'pdf-group'");
        String report = "/NCMComplianceSQLView.cc?COMPPOLICY_ID=0&DEVICE_GROUP_ID=" + group + "&SEARCH_VALUE=";
        UserManagementUtil.createUser("pdf-auditor", "Pdf-auditor-1!", "Administrator", false, null, null);
        TestServer.get(report + "pdf-search-admin");
        assertEquals("200", TestServer.request(TestServer.signIn("pdf-auditor", "Pdf-auditor-1!"), "GET", report + "pdf-search-auditor", null, null)[0]);
        String text = pdfText("/NCMDGCompDataView.pdf?DEVICE_GROUP_ID=" + group + "&SELECTED_TAB=RULES_TAB");
        assertTrue(text, text.contains("Host Name : pdf-search-admin") && !text.contains("pdf-search-auditor"));
    }
}
