/*
 * Requests every chart view for one device, the built-in device group and one policy. For each
 * page it takes the first /cewolf image link, fetches that image and checks it is served as a PNG.
 * Setup adds devices 954001 and 954002, plus compliance results for the first device against one
 * policy, so the compliance charts have data to draw.
 */
package com.adventnet.ncm.client.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The chart pages: each view draws its chart through the charting tag library, and the image it links is a PNG. */
public class ChartPagesTest {

    private static final long ID = 954001L;

    /**
     * Group 1 captures the value of a src attribute that starts with /cewolf, up to its closing
     * quote.
     */
    private static final Pattern IMAGE = Pattern.compile("src=\"(/cewolf[^\"]*)\"");

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.device(ID, "hc7-r1");
        TestServer.device(ID + 1, "hc7-r2");
        // the results of a compliance check of the first device against one policy
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name) VALUES (?, 'hc7-policy')", ID);
        TestServer.sql("INSERT INTO NCMResourcePolicyMap (resourceid, comppolicy_id, compliance_status, critical_count, major_count, warning_count, success_count)"
                + " VALUES (?, ?, false, 1, 0, 2, 3)", ID, ID);
        TestServer.sql("INSERT INTO NCMResourceCompStatus (resourceid, compliance_status, last_checked_time) VALUES (?, 'Violation', now())", ID);
    }

    @Test
    public void eachChartPageDrawsAPng() throws Exception {
        // The id of the built-in "All Devices Group" is looked up because the test does not fix
        // it.
        Object group = DeviceJobs.value("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'All Devices Group'");
        String device = "?REPORT_RESOURCEID=" + ID;
        String[] pages = {"/NCMConfigConflictGraphView.cc" + device, "/NCMConfigChangedDevicesGraphView.cc" + device,
            "/ConfigChangeTrendGraphView.cc" + device, "/NCMBackupStatusGraphView.cc" + device, "/NCMEolNotEOLGraphView.cc" + device,
            "/NCMDeviceModelCountGraphView.cc" + device, "/NCMOSVersionCountGraphView.cc" + device,
            "/DGComplianceReportGraphView.cc" + device + "&CUSTOMIZE_DATA_VIEWNAME=ComplianceReport_RTab",
            "/ConflictPieGraphReportView.cc" + device, "/DGCompliancePieGraphReportView.cc" + device,
            "/NCMCompPolicyChartView.cc?COMPPOLICY_ID=" + ID, "/NCMDGGraphView.cc?DEVICE_GROUP_ID=" + group,
            "/NCMDDGraphView.cc?RESOURCEID=" + ID, "/ComplianceReport_Device.cc?RESOURCEID=" + ID};
        for (String page : pages) {
            String[] answer = TestServer.get(page);
            assertEquals(page + ": " + answer[1], "200", answer[0]);
            Matcher image = IMAGE.matcher(answer[1]);
            assertTrue(page + ": " + answer[1], image.find());
            // Links inside HTML carry & escaped as &amp;, which is undone before the image is
            // requested.
            HttpURLConnection con = TestServer.open(image.group(1).replace("&amp;", "&"));
            assertEquals(page, 200, con.getResponseCode());
            assertEquals(page, "image/png", con.getContentType());
            try (InputStream in = con.getInputStream()) {
                // A PNG starts with byte 0x89 followed by "PNG". copyOf pads a shorter body with
                // zeros, so a body of under four bytes fails the comparison instead of throwing.
                assertArrayEquals(page, new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(in.readAllBytes(), 4));
            }
        }
    }
}
