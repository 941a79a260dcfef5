/*
 * Drives credential entry the way the server's HTTP endpoints take it, against the shared
 * TestServer and one DeviceStandIn telnet listener started once for the class. start starts the
 * server and the listener and keeps the listener's port. credentialPage posts the credential form
 * with the login, password and that port, so the stored credentials lead to the listener.
 * operations counts a device's operation rows for one protocol. The tests check operation counts
 * after switching protocol, the device state after a credential test, and the answers of
 * /DERestAPI.
 */
package com.adventnet.ncm.client.credential;

import static org.junit.Assert.assertEquals;

import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/** Credentials given as a user gives them: on the credential page, tested there, or through /DERestAPI. */
public class CredentialJobsTest {

    /**
     * Created in start and stopped in stop, so every test talks to the same listener.
     */
    private static DeviceStandIn standIn;

    /**
     * The port startTelnet returned; credentialPage writes it into every form it posts.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // The login and password given here are the ones credentialPage posts.
        standIn = new DeviceStandIn("credjobs-user", "credjobs-pass", "hostname credjobs\n!\nend\n");
        port = standIn.startTelnet(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.stop();
    }

    private static void credentialPage(long id, String protocol) throws Exception {
        // Every field name carries the protocol as prefix, so TELNET gives
        // TELNET_LOGINNAME=credjobs-user. The enable prompt is sent as %23, the form-encoded '#'.
        TestServer.post("/NCMCredentialView.ve", "RESOURCEID_LIST=" + id + "&protocolCombinationList=" + protocol + "&" + protocol + "_LOGINNAME=credjobs-user&"
                + protocol + "_PASSWORD=credjobs-pass&" + protocol + "_PROMPT=Router>&" + protocol + "_ENABLEPROMPT=Router%23&" + protocol + "_PORT=" + port);
    }

    private static long operations(long id, String protocol) throws Exception {
        // Counts the device's operation rows whose protocol combination has this display name.
        return TestServer.count("SELECT count(*) FROM NCMResourcesOperation o JOIN NCMProtocolCombination c USING (deviceprotocolid) WHERE o.resourceid = ? AND c.displayname = ?", id, protocol);
    }

    @Test
    public void credentialPageGivesTheOperationsOfTheChosenProtocolOnly() throws Exception {
        long id = 952801L;
        TestServer.device(id, "credjobs-r1");
        credentialPage(id, "TELNET");
        assertEquals(5, operations(id, "TELNET"));
        // Saving SSH afterwards leaves no TELNET operations, so the page replaces the earlier
        // protocol's operations rather than adding to them.
        credentialPage(id, "SSH");
        assertEquals(0, operations(id, "TELNET"));
        assertEquals(5, operations(id, "SSH"));
    }

    @Test
    public void credentialTestSetsTheDeviceStateFromItsManagedState() throws Exception {
        long id = 952802L;
        TestServer.device(id, "credjobs-r2");
        // not managed: no device of the licence's allowance
        TestServer.sql("INSERT INTO ManagedStateHolder (resourceid, managed) VALUES (?, false)", id);
        credentialPage(id, "TELNET");
        // Index 0 of the answer is the HTTP status.
        assertEquals("200", TestServer.get("/TestCredentialView.cc?RESOURCEID=" + id)[0]);
        // The credentials work against the listener, so they are stored as valid.
        assertEquals(Boolean.TRUE, DeviceJobs.value("SELECT validity FROM NCMCredentialValidity WHERE resourceid = ?", id));
        // The status is still DISABLED because the ManagedStateHolder row marks the device as not
        // managed.
        assertEquals("DISABLED", DeviceJobs.value("SELECT status FROM NCMResourceStateHolder WHERE resourceid = ?", id));
    }

    @Test
    public void apiStoresTheCredentialsOfTheProtocolsDefinitions() throws Exception {
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (952803, 'credjobs-fw', 'FortiGate')");
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) SELECT 952803, devicetemplateid FROM NCMDeviceTemplate WHERE displayname = 'FortiGate'");
        // Reads the admin's API key from the database so the requests below are made as admin.
        String key = (String) DeviceJobs.value("SELECT apikey FROM APIKey JOIN APIKeytoUserMap USING (apikeyid) WHERE username = 'admin'");
        // A shared request prefix that ends in a comma, so each call appends its own PROTOCOL and
        // credential fields.
        String request = "{\"API_KEY\":\"" + key + "\",\"ACTION\":\"UPDATE_CREDENTIALS\",\"IPADDRESS\":\"credjobs-fw\",";
        assertEquals("{\"response\":{\"credjobs-fw\":3358}}", TestServer.post("/DERestAPI", "application/json",
                request + "\"PROTOCOL\":\"REST\",\"RemoteHost\":\"127.0.0.1:1\",\"username\":\"credjobs-admin\",\"password\":\"credjobs-secret\"}")[1].trim());
        // The REST request stores three static credential values for the device.
        assertEquals(3, TestServer.count("SELECT count(*) FROM NCMCredentialValue JOIN NCMCredentialStaticValue USING (credentialid) WHERE resourceid = 952803"));
        // a protocol the device type is not reached with
        assertEquals("{\"response\":{\"credjobs-fw\":3359}}", TestServer.post("/DERestAPI", "application/json",
                request + "\"PROTOCOL\":\"TELNET\",\"TELNET_LoginName\":\"credjobs-admin\"}")[1].trim());
    }
}
