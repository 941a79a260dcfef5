/*
 * Sets up two Cisco IOS devices reached over Telnet, each backed by a DeviceStandIn holding its
 * running config, and a template values-ntp whose contents are ntp server %NTP%. The tests use the
 * template in three ways: through RunCustomTemplateServlet as an outside caller, through
 * UploadTemplateValuesAction.do with the VALUES CSV for preview or execution, and as an Operator
 * trying to update it. start must run first, since every test relies on the template id and the
 * devices it creates. stop then shuts down each DeviceStandIn.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/** A custom template run with the values of a CSV file (UploadTemplateValuesAction.do): its preview and its execution on two Cisco IOS devices. */
public class TemplateValuesFileTest {

    private static final String VALUES = "RESOURCE,NTP\nvalues-c1,10.3.2.1\nvalues-c2,10.3.2.2\n";

    /**
     * Filled in start in id order, so index 0 is values-c1 and index 1 is values-c2; stop uses the
     * list to shut them down.
     */
    private static final List<DeviceStandIn> DEVICES = new ArrayList<DeviceStandIn>();

    /**
     * The template id as a string, read back by name after the create request.
     */
    private static String template;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        for (long id = 953211L; id <= 953212L; id++) {
            // 953211 gives values-c1 and 953212 gives values-c2.
            String name = "values-c" + (id - 953210L);
            // Accepts values-admin with values-secret and starts from a config holding only the
            // hostname.
            DeviceStandIn device = new DeviceStandIn("values-admin", "values-secret", "hostname " + name + "\n!\nend\n");
            DEVICES.add(device);
            // The port returned by startTelnet(0) is stored as TELNET_PORT, with Router> and
            // Router# as the prompts.
            DeviceJobs.device(id, name, "Cisco IOS", "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT", "TELNET_PORT"},
                    new String[] {"values-admin", "values-secret", "Router>", "Router#", String.valueOf(device.startTelnet(0))});
            // a device of the inventory, with its address
            TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", id);
            DeviceJobs.connection(id, name);
        }
        // CONTENTS decodes to ntp server %NTP%, since %25 is the encoded percent sign.
        TestServer.post("/NCMNewTemplateView.ve", "EVENT_TYPE=Add&NAME=values-ntp&DESCRIPTION=d&TEMPLATE_TYPE=TFTP_FILE_TRANSFER_MODE&CONTENTS=ntp+server+%25NTP%25");
        template = String.valueOf(TestServer.count("SELECT template_id FROM NCMTemplate WHERE template_name = 'values-ntp'"));
    }

    /** Runs the template as another program does (RunCustomTemplateServlet), signed in as the user, with the template variables given; gives its answer. */
    private static String run(String user, String password, String variables) throws Exception {
        // signed out, as another program calls it
        return TestServer.request(new CookieManager(), "POST", "/RunCustomTemplateServlet", "text/xml", ("<request><customtemplateparameters><username>" + user + "</username><password>" + password + "</password><templatename>values-ntp</templatename>"
                + "<deviceorgroup>values-none.invalid</deviceorgroup><isdevicegroup>false</isdevicegroup><templatevariables>" + variables
                + "</templatevariables></customtemplateparameters></request>").getBytes(StandardCharsets.UTF_8))[1].trim();
    }

    /**
     * Both runs name the device values-none.invalid, which was not set up, and only the ending is
     * checked: the answer must close with the errorcode element inside executionresult.
     */
    @Test
    public void runByAnotherProgramAlwaysAnswersWithAnErrorCode() throws Exception {
        // a value that keeps its variable's placeholder is put in once
        assertTrue(run("admin", "admin", "%NTP%=%NTP%").endsWith("</errorcode></executionresult>"));
        // no variables at all
        assertTrue(run("admin", "admin", "").endsWith("</errorcode></executionresult>"));
    }

    @Test
    public void operatorIsRefusedWhateverHisLoginName() throws Exception {
        UserManagementUtil.createUser("values-Administrator", "Values-secret1!", "Operator", false, null, null);
        // An Operator named values-Administrator is refused with 501, while admin must get some
        // other answer.
        assertTrue(run("values-Administrator", "Values-secret1!", "").contains("<errorcode>501</errorcode>"));
        assertTrue(!run("admin", "admin", "").contains("<errorcode>501</errorcode>"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops each DeviceStandIn after all tests have run.
        for (DeviceStandIn device : DEVICES) {
            device.stop();
        }
    }

    private static String[] upload(String... fields) throws Exception {
        // VALUES goes up as values.csv in the VAR_VALUE_FILE part, and fields are taken as further
        // name and value pairs in order.
        return TestServer.post("/UploadTemplateValuesAction.do", TestServer.MULTIPART, TestServer.multipart("VAR_VALUE_FILE", "values.csv", VALUES, fields));
    }

    @Test
    public void anOperatorCannotChangeAnotherUsersTemplate() throws Exception {
        // The operator is limited to device 953211 alone.
        TestServer.post("/UserAdminView.ve", "EVENT_TYPE=Add&loginName=values-operator&password=Values-first!x&roles=Operator&emailaddress=values@example.com"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=953211");
        CookieManager operator = TestServer.signIn("values-operator", "Values-first!x");
        // Sent with the operator's own session from signIn, not as admin.
        String page = TestServer.request(operator, "POST", "/NCMNewTemplateView.ve", "application/x-www-form-urlencoded",
                ("EVENT_TYPE=Update&TEMPLATE_ID=" + template + "&DESCRIPTION=d&TEMPLATE_TYPE=TFTP_FILE_TRANSFER_MODE&CONTENTS=hostname+x").getBytes(StandardCharsets.UTF_8))[1];
        assertTrue(page, page.contains("The template values-ntp could not be updated."));
        // The stored contents, decoded from bytes with PostgreSQL's convert_from, must still be
        // the original text.
        assertEquals(1, TestServer.count("SELECT count(*) FROM NCMTemplate WHERE template_name = 'values-ntp' AND convert_from(template_contents, 'UTF8') = 'ntp server %NTP%'"));
    }

    @Test
    public void previewShowsEachDevicesTemplate() throws Exception {
        // ISPREVIEW=true asks for the rendered text of each device only.
        String[] page = upload("TEMPLATE_ID", template, "ISPREVIEW", "true");
        assertEquals(page[1], "200", page[0]);
        assertTrue(page[1], page[1].contains("ntp server 10.3.2.1") && page[1].contains("ntp server 10.3.2.2"));
    }

    @Test
    public void executionUploadsEachDevicesValues() throws Exception {
        // The execution answer is not checked; the result is read from the devices instead.
        upload("TEMPLATE_ID", template, "TEMPLATE_NAME", "values-ntp", "TEMPLATE_TYPE", "TFTP_FILE_TRANSFER_MODE");
        // Polls up to 300 times at 100 ms, about 30 s in all, until both running configs hold
        // their ntp line.
        for (int i = 0; i < 300 && !(DEVICES.get(0).getRunningConfig().contains("ntp server 10.3.2.1") && DEVICES.get(1).getRunningConfig().contains("ntp server 10.3.2.2")); i++) {
            Thread.sleep(100);
        }
        assertTrue(DEVICES.get(0).getRunningConfig(), DEVICES.get(0).getRunningConfig().contains("ntp server 10.3.2.1"));
        assertTrue(DEVICES.get(1).getRunningConfig(), DEVICES.get(1).getRunningConfig().contains("ntp server 10.3.2.2"));
    }
}
