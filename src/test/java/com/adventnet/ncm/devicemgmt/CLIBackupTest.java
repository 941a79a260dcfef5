package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMServerUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/** A configuration backup of a device over telnet: the backup operation's command runs on the device stand-in. */
public class CLIBackupTest {

    private static final String CONFIG = "hostname x1-router\n!\ninterface GigabitEthernet0/1\n ip address 127.0.0.1 255.0.0.0\n!\nend\n";

    private static final long ID = 950001L;

    private static DeviceStandIn device;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        device = new DeviceStandIn("x1-admin", "x1-secret", CONFIG);
        int port = device.startTelnet(0);
        TestServer.sql("INSERT INTO NCMProtocol (protocolname) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM NCMProtocol WHERE protocolname = ?)", "TELNET", "TELNET");
        Long telnet = NCMServerUtil.getProtocolId("TELNET");
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype, simulated) VALUES (?, ?, ?, false)", ID, "x1-router", "x1-Router");
        TestServer.sql("INSERT INTO NCMResourceStateHolder (resourceid, status) VALUES (?, 'READY')", ID);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationtype, operationstatus, endtime) VALUES (?, 'Backup', 'SUCCESS', 0)", ID);
        TestServer.sql("INSERT INTO NCMPersonality (personalityid, personalityname) VALUES (?, ?)", ID, "x1-Router");
        TestServer.sql("INSERT INTO NCMDeviceTemplate (devicetemplateid, templatename, ostype) VALUES (?, ?, '[NA]')", ID, "x1-router-template");
        TestServer.sql("INSERT INTO NCMDevicePersonality (personalityid, devicetemplateid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NCMConfigFileFormat (fileformat, personalityid) VALUES ('Text', ?)", ID);
        TestServer.sql("INSERT INTO NCMCLILoginParams (personalityid, enablecommand) VALUES (?, 'enable')", ID);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NCMProtocolCombination (deviceprotocolid, managementprotocolid, transferprotocolid, devicetemplateid) VALUES (?, ?, ?, ?)", ID, telnet, telnet, ID);
        TestServer.sql("INSERT INTO NCMResourcesProtocol (resourceid, deviceprotocolid) VALUES (?, ?)", ID, ID);
        // the personality's backup operation: one command whose answer is the configuration
        TestServer.sql("INSERT INTO NCMOperation (operationid, operationtype, operationname) VALUES (?, 'Backup', ?)", ID, "x1-BackupRunning");
        TestServer.sql("INSERT INTO NCMOperationToFileMap (filetype, operationid) VALUES ('RUNNING', ?)", ID);
        TestServer.sql("INSERT INTO NCMOperationTimeout (operationid, timeout) VALUES (?, 60000)", ID);
        TestServer.sql("INSERT INTO NCMResourcesOperation (taskhandling, resourceid, operationid, deviceprotocolid) VALUES (true, ?, ?, ?)", ID, ID, ID);
        TestServer.sql("INSERT INTO NCMReadFromResponse (deviceprotocolid, operationid, recordid) VALUES (?, ?, ?)", ID, ID, "x1-show-run");
        TestServer.sql("INSERT INTO ProtocolInformation (interactionid, operationname, personalityname, protocol) VALUES (?, ?, ?, 'CLI')", "x1-ispec", "x1-BackupRunning", "x1-Router");
        TestServer.sql("INSERT INTO RecordInformation (recordid, personalityname, operationname, protocol) VALUES (?, ?, ?, 'CLI')", "x1-show-run", "x1-Router", "x1-BackupRunning");
        TestServer.sql("INSERT INTO CLICommand (recordid, command) VALUES (?, ?)", "x1-show-run", "show running-config");
        // the device's address and its telnet credentials
        TestServer.sql("INSERT INTO ResourceConnection (connectionspecid, resourceid) VALUES (?, ?)", "x1-conn", ID);
        TestServer.sql("INSERT INTO ConnectionSpec (connectionid) VALUES (?)", "x1-conn");
        TestServer.sql("INSERT INTO SnmpConnectionSpec (connectionid) VALUES (?)", "x1-conn");
        TestServer.sql("INSERT INTO IPParameters (remotehost, transportparamsid) VALUES ('127.0.0.1', ?)", "x1-conn");
        String[] names = {"TELNET_LoginName", "TELNET_Password", "TELNET_Prompt", "TELNET_RemotePort", "TELNET_LoginPrompt", "TELNET_PasswordPrompt", "TELNET_EnablePrompt"};
        String[] values = {"x1-admin", "x1-secret", "Router>", String.valueOf(port), "login:", "Password:", "Router#"};
        for (int i = 0; i < names.length; i++) {
            TestServer.sql("INSERT INTO NCMCredentialValueDef (definitionid, credentialname) VALUES (?, ?)", ID + 10 + i, names[i]);
            TestServer.sql("INSERT INTO NCMCredentialValue (credentialid, resourceid, protocolid, definitionid) VALUES (?, ?, ?, ?)", ID + 10 + i, ID, telnet, ID + 10 + i);
            TestServer.sql("INSERT INTO NCMCredentialStaticValue (credentialid, credentialvalue) VALUES (?, ?)", ID + 10 + i, values[i]);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        device.stop();
    }

    @Test
    public void backupStoresTheConfigurationTheDeviceAnswered() throws Exception {
        DeviceMgmtUtils.getInstance().pullConfig(ID, "admin", "admin", "x1", "admin", true);
        String stored = new String(VersionUtils.getInstance().getFileContents(ID, "RUNNING"), "UTF-8");
        assertEquals(CONFIG, stored.replace("\r\n", "\n"));
    }

    @Test
    public void configurationSearchMatchesAStoredWord() throws Exception {
        // the search lists a device by its primary interface
        TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", ID);
        TestServer.sql("INSERT INTO NCMVendor (vendorid, vendorname) VALUES (?, ?)", ID, "x1-vendor");
        TestServer.sql("INSERT INTO NCMVendorDevice (devicetemplateid, vendorid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NEComponent (networkelementid, resourceid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NEInterface (resourceid, neinterfaceaddressid, isprimary) VALUES (?, ?, true)", ID, ID);
        TestServer.sql("INSERT INTO IPv4Address (addressid, address) VALUES (?, '127.0.0.1')", ID);
        DeviceMgmtUtils.getInstance().pullConfig(ID, "admin", "admin", "x1", "admin", true);
        String found = TestServer.get("/ConfigSearchView.cc?SEARCH_STRING=GigabitEthernet0/1")[1];
        assertTrue(found, found.contains("x1-router") && !found.contains("NO_MATCHES"));
        assertTrue(TestServer.get("/ConfigSearchView.cc?SEARCH_STRING=x1-not-configured")[1].contains("NO_MATCHES"));
    }
}
