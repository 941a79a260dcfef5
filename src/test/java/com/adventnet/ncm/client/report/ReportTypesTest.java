/*
 * Runs each of the 14 report types over two devices and checks that the texts listed in ROWS
 * appear on the report page, in the PDF behind its link, and in the PDF its schedule mails. Setup
 * gives each device a DeviceStandIn Telnet server and registers the device with that port, then
 * backs both up. It then changes r1's NTP server over Telnet and backs up r1 alone. Finally it
 * inserts rows that come from outside and builds a group of both devices through the group screen.
 * The Telnet servers are stopped at class end.
 */
package com.adventnet.ncm.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.reporting.utils.ReportSchedulingUtils;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/**
 * The 14 report types of the reports page, on two backed-up devices: each shows the rows of its
 * report on the page, in its "Export to PDF" link and in the PDF that its schedule mails.
 */
public class ReportTypesTest {

    private static final long R1 = 930301L;

    private static final long R2 = 930302L;

    /**
     * Every started DeviceStandIn is kept so stop can shut each one down.
     */
    private static final List<DeviceStandIn> STANDINS = new ArrayList<DeviceStandIn>();

    /**
     * Port of r1's Telnet server, needed after the loop to change r1's configuration.
     */
    private static int r1Port;

    /**
     * Id of "reports-group", which the page test sends with every request.
     */
    private static Long group;

    /** Each report type and texts of its rows (r1 alone changed, and in conflict with its startup configuration). */
    private static final Map<String, String[]> ROWS = new LinkedHashMap<String, String[]>();

    static {
        // A LinkedHashMap keeps this insertion order, so the page test walks the types in the
        // order listed.
        ROWS.put("HardwareInventoryReport_RTab", new String[] {"reports-model1", "reports-model2"});
        ROWS.put("DeviceModelReport_RTab", new String[] {"reports-model1", "reports-model2"});
        ROWS.put("OSVersionReport_RTab", new String[] {"reports-os1", "reports-os2"});
        ROWS.put("ConflictReport_RTab", new String[] {"reports-model1"});
        ROWS.put("ConfigChangesReport_RTab", new String[] {"reports-model1"});
        ROWS.put("ConfigChangeTrendReport_RTab", new String[] {"reports-model1"});
        ROWS.put("ComplianceReport_RTab", new String[] {"reports-r1", "reports-r2"});
        ROWS.put("DeviceStatusReport_RTab", new String[] {"reports-r1", "reports-r2"});
        ROWS.put("DeviceManagementStatusReport_RTab", new String[] {"reports-r1", "reports-r2"});
        ROWS.put("DeviceEOLReport_RTab", new String[] {"reports-r2", "reports-eos"});
        ROWS.put("OperationAuditReport_RTab", new String[] {"reports-r1", "reports-r2"});
        ROWS.put("UserAuditReportView_RTab", new String[] {"reports-user"});
        ROWS.put("UserAccessReport_RTab", new String[] {"Administrator"});
        ROWS.put("UserUploadRequestReport_RTab", new String[] {"reports-op"});
    }

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        for (long id : new long[] {R1, R2}) {
            // n is "1" for R1 and "2" for R2, which yields names such as reports-r1,
            // reports-model1 and reports-os1.
            String n = String.valueOf(id - 930300L);
            DeviceStandIn standIn = new DeviceStandIn("reports-admin", "reports-secret", "hostname reports-r" + n + "\n!\nntp server 10.0.0.1\nend\n");
            STANDINS.add(standIn);
            // Port 0 picks a free port; the returned port is stored as the device's TELNET_PORT
            // credential.
            int port = standIn.startTelnet(0);
            // Only R1's port is kept; for R2 the earlier value stays.
            r1Port = id == R1 ? port : r1Port;
            DeviceJobs.device(id, "reports-r" + n, "Cisco IOS", "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT", "TELNET_PORT"},
                    new String[] {"reports-admin", "reports-secret", "Router>", "Router#", String.valueOf(port)});
            TestServer.sql("INSERT INTO NCMResource (resourceid, series, model, ostype, osversion) VALUES (?, 'ISR', ?, 'IOS', ?)", id, "reports-model" + n, "reports-os" + n);
            TestServer.sql("INSERT INTO NEDetails (resourceid) VALUES (?)", id);
            DeviceJobs.connection(id, "reports-r" + n);
        }
        assertEquals("Backup SUCCESS", DeviceJobs.backupNow(R1, R2));
        // r1's administrator changes its NTP server in the running configuration: a change at its next backup, and a conflict with its startup configuration
        try (Socket socket = new Socket("127.0.0.1", r1Port)) {
            socket.getOutputStream().write("reports-admin\r\nreports-secret\r\nconfigure terminal\r\nno ntp server 10.0.0.1\r\nntp server 10.30.30.30\r\nend\r\nexit\r\n".getBytes("UTF-8"));
            socket.getInputStream().readAllBytes();
        }
        // Only r1 gets a second backup, so only r1 has a change; that is why the change and
        // conflict reports list reports-model1 alone.
        assertEquals("Backup SUCCESS", DeviceJobs.backupNow(R1));
        // rows that come from outside: EOL dates of the maker's data, an imported user, an answered upload request of an operator
        TestServer.sql("INSERT INTO NCMDeviceEOL (resourceid, resourcename, series, model, endofsaledate) VALUES (?, 'reports-r2', 'ISR', 'reports-model2', 'reports-eos')", R2);
        TestServer.sql("INSERT INTO NCM_UserAudit (lastaccessedtime, username, operationtype, reason) VALUES (now(), 'reports-user', 'Import', 'reports')");
        // a group of the two devices, made through the device group screen
        assertEquals("200", TestServer.get("/DeviceGroupViewController.ve?DEVICE_GROUP_NAME=reports-group&GLOBAL_DEVICE_GROUP=true"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=" + R1 + "&SELECTEDDEVICES=" + R2)[0]);
        // The cast assumes value returns the id as a Long.
        group = (Long) DeviceJobs.value("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'reports-group'");
        TestServer.sql("INSERT INTO NCMApprovalRequestAudit (requested_user, request_type, request_annotation, approved_user, created_time, approved_time, status) "
                + "VALUES ('reports-op', 'Upload', 'reports', 'admin', now(), now(), 'APPROVED')");
    }

    @Test
    public void eachReportTypeShowsItsRowsOnThePageAndInItsPdf() throws Exception {
        Pattern pdfLink = Pattern.compile("id=\"pdflink\" href=\"([^\"]*)\"");
        for (Map.Entry<String, String[]> type : ROWS.entrySet()) {
            // the group and the time chosen on the page, then the page of the group
            TestServer.get("/NCMGenerateReportView.cc?CUSTOMIZE_DATA_VIEWNAME=" + type.getKey() + "&UPDATE_DG_INFO=true&DG_COMPONENT=true&DEVICE_GROUP_ID=" + group);
            // The group and the time are each sent as a separate update; the plain request after
            // them shows the page with both settings applied.
            TestServer.get("/NCMGenerateReportView.cc?CUSTOMIZE_DATA_VIEWNAME=" + type.getKey() + "&UPDATE_DG_INFO=true&TIMECOMPONENT=PREDEFINED&PREDEFINED_TIME=last_7_days");
            String[] page = TestServer.get("/NCMGenerateReportView.cc?CUSTOMIZE_DATA_VIEWNAME=" + type.getKey());
            assertEquals(type.getKey(), "200", page[0]);
            Matcher link = pdfLink.matcher(page[1]);
            assertTrue(type.getKey(), link.find());
            // the page's script adds the chosen group and, for compliance, the result filter before the link is followed
            String pdf = ReportPdfTest.pdfText(link.group(1).replace("&amp;", "&") + "&DEVICE_GROUP_ID=" + group + "&REP_CRI=ALL_RULES");
            for (String row : type.getValue()) {
                // Each row must appear as its own table cell, matching exactly between <td> and
                // </td>.
                assertTrue(type.getKey() + " page: " + page[1], page[1].contains("<td>" + row + "</td>"));
                assertTrue(type.getKey() + " PDF: " + pdf, pdf.contains(row));
            }
        }
    }

    @Test
    public void eachReportTypeIsMailedWithItsRowsBySchedule() throws Exception {
        // A local SMTP server on a free port collects the scheduled mails.
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            // Points the program's mail settings at that server, with no authentication.
            assertTrue(TestServer.get("/MailView.ve?FROM_ADDRESS=reports@localhost&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT="
                    + smtp.getSmtp().getPort() + "&REQ_AUTH=false")[1].contains("SUCCESS"));
            // Takes the device selection built for R1 and replaces its criteria with an IN over R1
            // and R2, so every schedule covers both devices.
            HashMap devices = TestServer.selectedDevice(R1);
            ((com.adventnet.ds.query.SelectQuery) devices.get("SELECTQUERY")).setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), new Long[] {R1, R2}, QueryConstants.IN));
            List<String> mailed = new ArrayList<String>(ROWS.keySet());
            for (String type : mailed) {
                // One schedule per report type, each run once shortly and owned by the admin
                // login.
                ReportSchedulingUtils.getInstance().createSchedule("reports-" + type, "reports@localhost", new String[] {"ops@localhost"}, type, "last_7_days",
                        devices, TestServer.onceSoon(), NCMUserMgmtUtil.getInstance().getLoginID("admin"));
            }
            // Waits up to 60 s for one mail per type, 14 in all.
            assertTrue("report mails", smtp.waitForIncomingEmail(60000, mailed.size()));
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                MimeMultipart parts = (MimeMultipart) mail.getContent();
                // The attachment name is the title with underscores plus a suffix. For example,
                // "Device_Model_Report_Xyz_1_2_3_4.pdf" loses "_Xyz_1_2_3_4.pdf" and becomes
                // "Device Model Report". That title is then mapped back to its view name.
                String title = parts.getBodyPart(1).getFileName().replaceAll("_[A-Z][a-z]{2}_\\d+_\\d+_\\d+_\\d+\\.pdf$", "").replace('_', ' ');
                String type = (String) DeviceJobs.value("SELECT viewname FROM ViewConfiguration WHERE title = ?", title);
                // a device list that wraps at a name's hyphen goes on in the next line
                String pdf = ReportPdfTest.text(IOUtils.toByteArray(parts.getBodyPart(1).getInputStream())).replace("-\n", "-");
                for (String row : ROWS.get(type)) {
                    assertTrue(type + " mailed: " + pdf, pdf.contains(row));
                }
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave the SMTP port open.
            smtp.stop();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        for (DeviceStandIn standIn : STANDINS) {
            standIn.stop();
        }
    }
}
