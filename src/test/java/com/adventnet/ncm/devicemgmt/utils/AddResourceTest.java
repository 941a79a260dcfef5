/*
 * Adds Cisco IOS devices through AddResource, once by its main method and once by addResource with
 * a property map, and checks the rows each addition writes. Devices are looked up by name and by
 * the CiscoIOS display type. After the class, every device named "added-…" is made unmanaged
 * again.
 */
package com.adventnet.ncm.devicemgmt.utils;

import static org.junit.Assert.assertEquals;

import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;
import java.util.HashMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Devices made from the shipped personalities by AddResource. */
public class AddResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /** The added devices are managed ones, which the installation's licence does not allow: they are unmanaged again. */
    @AfterClass
    public static void stop() throws Exception {
        // The LIKE pattern catches the devices of both tests, whatever they were named after the
        // "added-" prefix.
        TestServer.sql("UPDATE ManagedStateHolder SET managed = false WHERE resourceid IN (SELECT resourceid FROM Resources WHERE resourcename LIKE 'added-%')");
        // Runs only after the rows are unmanaged, so the licence details are taken from the
        // changed state.
        DeviceMgmtUtils.getInstance().updateLCDetails();
    }

    private static Object device(String name) throws Exception {
        // Resource id of the device of that name and CiscoIOS display type, used by every row
        // query in both tests.
        return DeviceJobs.value("SELECT resourceid FROM Resources WHERE resourcename = ? AND displaytype = 'CiscoIOS'", name);
    }

    @Test
    public void addResourceMainAddsTheDeviceWithItsInterface() throws Exception {
        // Arguments are the device type, the resource name and the IP address.
        AddResource.main(new String[] {"Cisco IOS", "added-r1", "127.0.0.5"});
        Object id = device("added-r1");
        assertEquals("127.0.0.5", DeviceJobs.value("SELECT a.address FROM NEComponent c JOIN NEInterface i ON i.resourceid = c.resourceid "
                + "JOIN IPv4Address a ON a.addressid = i.neinterfaceaddressid WHERE c.networkelementid = ?", id));
        assertEquals("127.0.0.0", DeviceJobs.value("SELECT n.networkname FROM NENetwork e JOIN Network n ON n.resourceid = e.networkid WHERE e.resourceid = ?", id));
        assertEquals(Boolean.TRUE, DeviceJobs.value("SELECT managed FROM ManagedStateHolder WHERE resourceid = ?", id));
    }

    @Test
    public void addedDeviceGetsItsProtocolOperationsAndStateButNoCredentialsYet() throws Exception {
        HashMap map = new HashMap();
        map.put("ipaddress", "127.0.0.6");
        map.put("resourcename", "added-r2");
        map.put("devicebehaviour", "Cisco IOS");
        // Takes the first SNMP connection spec name offered for the address; List.get throws if
        // none is offered.
        map.put("connectionspecname", AddResource.getInstance().getSnmpCSpecNames("127.0.0.6").get(0));
        AddResource.getInstance().addResource(map);
        Object id = device("added-r2");
        assertEquals("TELNET", DeviceJobs.value("SELECT c.displayname FROM NCMResourcesProtocol r JOIN NCMProtocolCombination c USING (deviceprotocolid) WHERE r.resourceid = ?", id));
        // string_agg joins the operation names in alphabetical order, so the expected string lists
        // all five sorted and separated by single spaces.
        assertEquals("BackupRunningConfig BackupStartupConfig CopyRunningToStartup ScriptExecution UploadRunningConfig", DeviceJobs.value(
                "SELECT string_agg(o.operationname, ' ' ORDER BY o.operationname) FROM NCMResourcesOperation r JOIN NCMOperation o USING (operationid) WHERE r.resourceid = ?", id));
        // The device is NOTREADY and its credentials are not valid, since the map gave no
        // credentials.
        assertEquals("NOTREADY", DeviceJobs.value("SELECT status FROM NCMResourceStateHolder WHERE resourceid = ?", id));
        assertEquals("SUCCESS", DeviceJobs.value("SELECT operationstatus FROM NCMOperationStateHolder WHERE resourceid = ?", id));
        assertEquals(Boolean.FALSE, DeviceJobs.value("SELECT validity FROM NCMCredentialValidity WHERE resourceid = ?", id));
        assertEquals("127.0.0.6", DeviceJobs.value("SELECT p.remotehost FROM ResourceConnection c JOIN IPParameters p ON p.transportparamsid = c.connectionspecid WHERE c.resourceid = ?", id));
    }
}
