package com.adventnet.ncm.client.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Struts actions that read an uploaded file from their form, posted as multipart forms by a signed-in admin. */
public class FileUploadActionsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        device(920101L, "192.0.2.101");
        device(920102L, "192.0.2.102");
    }

    private static void device(long id, String address) throws Exception {
        TestServer.device(id, "upload-dev-" + id);
        // Updates the IPv4Address row whose addressid equals the resource id.
        TestServer.sql("UPDATE IPv4Address SET address = ? WHERE addressid = ?", address, id);
    }

    private static String[] upload(String action, String field, String content, String... fields) throws Exception {
        // The extra fields alternate name and value, for example "fwdurl1",
        // "/NCMOperationAuditView.cc".
        return TestServer.post(action, TestServer.MULTIPART, TestServer.multipart(field, "upload.csv", content, fields));
    }

    @Test
    public void importOfATwoDeviceFileReachesTheLicenceCheck() throws Exception {
        long before = TestServer.count("SELECT count(*) FROM Resources");
        String[] page = upload("/ImportDevicesAction.do", "IMPORT_DEVICES_FILE_CONTENT", "192.0.2.201,Cisco IOS\n192.0.2.202,Cisco IOS\n");
        assertTrue(page[1], page[1].contains("The operation is not possible due to a license restriction."));
        // The licence refusal adds no Resources row.
        assertEquals(before, TestServer.count("SELECT count(*) FROM Resources"));
    }

    @Test
    public void hostNamesAreUpdatedFromAFile() throws Exception {
        // the file names the devices by address; the devices it matches are then saved with their new names
        String[] matched = upload("/EditHostNamesFileUpload.do", "IMPORT_EDITHOSTNAMES_FILE_CONTENT",
                "192.0.2.101 upload-host-920101\n192.0.2.102 upload-host-920102\n", "fwdurl1", "/NCMOperationAuditView.cc");
        assertEquals(matched[1], "200", matched[0]);
        // DEVICE_COUNT_JSP gives the number of indexed pairs that follow:
        // RESOURCEID_0/DISPLAYNAME_0 and RESOURCEID_1/DISPLAYNAME_1.
        TestServer.post("/EditHostNamesAction.do", "DEVICE_COUNT_JSP=2&RESOURCEID_0=920101&DISPLAYNAME_0=upload-host-920101&RESOURCEID_1=920102&DISPLAYNAME_1=upload-host-920102");
        assertEquals(2, TestServer.count("SELECT count(*) FROM Resources WHERE resourcename IN ('upload-host-920101', 'upload-host-920102')"));
        // A line with an address but no name is rejected.
        String[] wrong = upload("/EditHostNamesFileUpload.do", "IMPORT_EDITHOSTNAMES_FILE_CONTENT", "192.0.2.101\n");
        assertTrue(wrong[1], wrong[1].contains("\"STATUS\":\"FAILURE\"") && wrong[1].contains("The file entries are not in proper format."));
    }

    @Test
    public void addressUpdateLeavesTheSnmpConnectionOfAnotherDevice() throws Exception {
        // the first device's name resolves to the address whose SNMP connection the second device uses
        TestServer.device(920103L, "127.0.0.23");
        DeviceJobs.connection(920103L, "upload-snmp-920103");
        TestServer.device(920104L, "upload-dev-920104");
        DeviceJobs.connection(920104L, "$nediscovery_SNMP_127.0.0.23");
        // Marks the second device's connection so a change to it can be seen.
        TestServer.sql("UPDATE SnmpConnectionSpec SET community = 'upload-other' WHERE connectionid = '$nediscovery_SNMP_127.0.0.23'");
        TestServer.post("/UpdateIpAddressAction.do", "RESOURCEID_JSP=920103");
        // Exactly one spec still has the marked community, so updating the first device's address
        // left the second device's connection alone.
        assertEquals(1, TestServer.count("SELECT count(*) FROM SnmpConnectionSpec WHERE community = 'upload-other'"));
    }

    @Test
    public void customColumnsAreUpdatedFromAFile() throws Exception {
        String[] matched = upload("/EditCustomColumnFileUpload.do", "IMPORT_CUSTOMCOLUMN_FILE_CONTENT", "192.0.2.101,upload-rack-a,upload-floor-1\n", "fwdurl1", "/NCMOperationAuditView.cc");
        assertEquals(matched[1], "200", matched[0]);
        // The third custom column is saved empty.
        TestServer.post("/EditCustomColumnAction.do", "DEVICE_COUNT_JSP=1&RESOURCEID_0=920101&COLUMNVALUE1_0=upload-rack-a&COLUMNVALUE2_0=upload-floor-1&COLUMNVALUE3_0=");
        assertEquals(1, TestServer.count("SELECT count(*) FROM NCMResourceCustomColumn WHERE resourceid = ? AND columnvalue1 = ? AND columnvalue2 = ?", 920101L, "upload-rack-a", "upload-floor-1"));
    }

    @Test
    public void customColumnValueWithAQuestionMarkStaysInItsColumn() throws Exception {
        String[] matched = upload("/EditCustomColumnFileUpload.do", "IMPORT_CUSTOMCOLUMN_FILE_CONTENT", "192.0.2.102,upload-rack?b,upload-floor-2\n", "fwdurl1", "/EditCustomColumnView.cc");
        // The question mark stays inside the first column, and the third column, which the file
        // does not give, is shown as [NA].
        assertTrue(matched[1], matched[1].contains("<td>upload-rack?b</td><td>upload-floor-2</td><td>[NA]</td>"));
        // %3F is the form-encoded '?' and %5BNA%5D is [NA].
        TestServer.post("/EditCustomColumnAction.do", "DEVICE_COUNT_JSP=1&RESOURCEID_0=920102&COLUMNVALUE1_0=upload-rack%3Fb&COLUMNVALUE2_0=upload-floor-2&COLUMNVALUE3_0=%5BNA%5D");
        assertEquals(1, TestServer.count("SELECT count(*) FROM NCMResourceCustomColumn WHERE resourceid = ? AND columnvalue1 = ? AND columnvalue2 = ?", 920102L, "upload-rack?b", "upload-floor-2"));
    }

    @Test
    public void templateValuesFileIsUploaded() throws Exception {
        // The template's content is "hostname %HOST%" once form-decoded, so HOST is its one
        // variable.
        TestServer.post("/NCMNewTemplateView.ve", "EVENT_TYPE=Add&NAME=upload-template&DESCRIPTION=d&TEMPLATE_TYPE=Telnet&CONTENTS=hostname+%25HOST%25");
        // count returns the template's id here.
        long id = TestServer.count("SELECT template_id FROM NCMTemplate WHERE template_name = ?", "upload-template");
        String[] answer = upload("/UploadTemplateValuesAction.do", "VAR_VALUE_FILE", "RESOURCE,HOST\n192.0.2.101,upload-h1\n",
                "TEMPLATE_ID", String.valueOf(id), "IS_SCHEDULE", "true");
        // The answer names the stored file after the template and the uploaded file:
        // upload-template_upload.csv.
        assertTrue(answer[1], answer[1].contains("\"STATUS\":\"SUCCESS\"") && answer[1].contains("\"FILENAME\":\"upload-template_upload.csv\""));
        // The header names ADDRESS instead of RESOURCE and the upload is refused.
        String[] wrong = upload("/UploadTemplateValuesAction.do", "VAR_VALUE_FILE", "ADDRESS,HOST\n192.0.2.101,upload-h1\n",
                "TEMPLATE_ID", String.valueOf(id), "IS_SCHEDULE", "true");
        assertTrue(wrong[1], wrong[1].contains("\"STATUS\":\"FAILURE\""));
    }
}
