package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMServerUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/**
 * The rollback action of a change management rule: a backup taken from the web client that finds
 * a changed running configuration stores it, and the rule pushes the previous version back to
 * the device once that backup's transaction has committed.
 */
public class ChangeRollbackTest {

    private static final String V1 = "hostname y1-router\n!\ninterface Gi0/1\n!\nend\n";

    private static final long ID = 953001L;

    private static DeviceStandIn device;

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        device = new DeviceStandIn("y1-admin", "y1-secret", V1);
        port = device.startTelnet(0);
        TestServer.sql("INSERT INTO NCMProtocol (protocolname) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM NCMProtocol WHERE protocolname = ?)", "TELNET", "TELNET");
        Long telnet = NCMServerUtil.getProtocolId("TELNET");
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype, simulated) VALUES (?, 'y1-router', 'y1-Router', false)", ID);
        TestServer.sql("INSERT INTO NCMResourceStateHolder (resourceid, status) VALUES (?, 'READY')", ID);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationtype, operationstatus, endtime) VALUES (?, 'Backup', 'SUCCESS', 0)", ID);
        TestServer.sql("INSERT INTO NCMPersonality (personalityid, personalityname) VALUES (?, 'y1-Router')", ID);
        TestServer.sql("INSERT INTO NCMDeviceTemplate (devicetemplateid, templatename, ostype) VALUES (?, 'y1-router-template', '[NA]')", ID);
        TestServer.sql("INSERT INTO NCMDevicePersonality (personalityid, devicetemplateid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NCMConfigFileFormat (fileformat, personalityid) VALUES ('Text', ?)", ID);
        TestServer.sql("INSERT INTO NCMCLILoginParams (personalityid, enablecommand) VALUES (?, 'enable')", ID);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NCMProtocolCombination (deviceprotocolid, managementprotocolid, transferprotocolid, devicetemplateid) VALUES (?, ?, ?, ?)", ID, telnet, telnet, ID);
        TestServer.sql("INSERT INTO NCMResourcesProtocol (resourceid, deviceprotocolid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO IPv4Address (addressid, address) VALUES (?, '127.0.0.1')", ID);
        TestServer.sql("INSERT INTO NEComponent (networkelementid, resourceid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NEInterface (resourceid, neinterfaceaddressid, isprimary) VALUES (?, ?, true)", ID, ID);
        // the personality's running configuration backup (show running-config) and upload (configure terminal, then the file)
        operation(ID, "Backup", "y1-BackupRunning", "y1-show-run", "show running-config");
        TestServer.sql("INSERT INTO NCMReadFromResponse (deviceprotocolid, operationid, recordid) VALUES (?, ?, 'y1-show-run')", ID, ID);
        operation(ID + 1, "Upload", "y1-UploadRunning", "y1-push", "configure terminal\n${UserInput:y1-CONFIG}");
        TestServer.sql("INSERT INTO NCMUserInputKey (deviceprotocolid, operationid, userinputkey) VALUES (?, ?, 'y1-CONFIG')", ID, ID + 1);
        // the device's address and its telnet credentials
        TestServer.sql("INSERT INTO ResourceConnection (connectionspecid, resourceid) VALUES ('y1-conn', ?)", ID);
        TestServer.sql("INSERT INTO SnmpConnectionSpec (connectionid) VALUES ('y1-conn')");
        TestServer.sql("INSERT INTO IPParameters (remotehost, transportparamsid) VALUES ('127.0.0.1', 'y1-conn')");
        String[] names = {"TELNET_LoginName", "TELNET_Password", "TELNET_Prompt", "TELNET_RemotePort", "TELNET_LoginPrompt", "TELNET_PasswordPrompt", "TELNET_EnablePrompt"};
        String[] values = {"y1-admin", "y1-secret", "Router>", String.valueOf(port), "login:", "Password:", "Router#"};
        for (int i = 0; i < names.length; i++) {
            TestServer.sql("INSERT INTO NCMCredentialValueDef (definitionid, credentialname) VALUES (?, ?)", ID + 10 + i, names[i]);
            TestServer.sql("INSERT INTO NCMCredentialValue (credentialid, resourceid, protocolid, definitionid) VALUES (?, ?, ?, ?)", ID + 10 + i, ID, telnet, ID + 10 + i);
            TestServer.sql("INSERT INTO NCMCredentialStaticValue (credentialid, credentialvalue) VALUES (?, ?)", ID + 10 + i, values[i]);
        }
        // the device's rule: roll back to the previous version on any change of the running configuration (shipped condition 2, change type 1, action 4)
        TestServer.sql("INSERT INTO NCMChangeMgmtRule (rule_id, rule_name, condition_id, change_type_id) VALUES (9531, 'y1-rollback', 2, 1)");
        TestServer.sql("INSERT INTO NCMCMRuleResourceMap (resourceid, rule_id) VALUES (?, 9531)", ID);
        TestServer.sql("INSERT INTO NCMCMActions (rule_id, action_id) VALUES (9531, 4)");
        TestServer.sql("INSERT INTO NCMCMRollbackActionInfo (rule_id, action_id, rollback_type) VALUES (9531, 4, 'PREVIOUS')");
    }

    private static void operation(long id, String type, String name, String record, String command) throws Exception {
        TestServer.sql("INSERT INTO NCMOperation (operationid, operationtype, operationname) VALUES (?, ?, ?)", id, type, name);
        TestServer.sql("INSERT INTO NCMOperationToFileMap (filetype, operationid) VALUES ('Running', ?)", id);
        TestServer.sql("INSERT INTO NCMOperationTimeout (operationid, timeout) VALUES (?, 60000)", id);
        TestServer.sql("INSERT INTO NCMResourcesOperation (taskhandling, resourceid, operationid, deviceprotocolid) VALUES (true, ?, ?, ?)", ID, id, ID);
        TestServer.sql("INSERT INTO ProtocolInformation (interactionid, operationname, personalityname, protocol) VALUES (?, ?, 'y1-Router', 'CLI')", record + "-ispec", name);
        TestServer.sql("INSERT INTO RecordInformation (recordid, personalityname, operationname, protocol) VALUES (?, 'y1-Router', ?, 'CLI')", record, name);
        TestServer.sql("INSERT INTO CLICommand (recordid, command) VALUES (?, ?)", record, command);
    }

    @AfterClass
    public static void stop() throws Exception {
        device.stop();
        TestServer.signOut();
    }

    private static List<String> running() {
        return Arrays.asList(device.getRunningConfig().replace("\r\n", "\n").split("\n"));
    }

    private static long count(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static final String VERSIONS = "SELECT count(*) FROM NCMConfigFileVersion v"
            + " JOIN NCMResourceConfigFile f ON f.file_id = v.file_id WHERE f.resourceid = " + ID;

    private static final String UPLOADS = "SELECT count(*) FROM NCMOperationAudit WHERE operationname = 'Upload' AND resourceid = " + ID;

    private static void waitFor(String sql, long count) throws Exception {
        for (int i = 0; i < 150 && count(sql) < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(sql, count, count(sql));
    }

    /** Backs the device up from the web client, as its backup button does. */
    private static void backup() throws Exception {
        TestServer.get("/NCMConfigUploadAction.do?RESOURCEID=" + ID);
    }

    @Test
    public void changedDeviceGetsThePreviousConfigurationBack() throws Exception {
        TestServer.signIn();
        backup();
        waitFor(VERSIONS, 1);
        // an operator adds a line on the device
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("y1-admin\r\ny1-secret\r\nenable\r\nconfigure terminal\r\n" + V1.replace("!\nend\n", "!\nntp server 10.9.9.9\nend\n").replace("\n", "\r\n") + "exit\r\n").getBytes());
            out.flush();
            InputStream in = socket.getInputStream();
            in.readAllBytes();
        }
        assertTrue(running().contains("ntp server 10.9.9.9"));
        backup();
        // the changed version, then the rollback's upload and the backup after it
        waitFor(UPLOADS, 1);
        waitFor(VERSIONS, 3);
        assertFalse(device.getRunningConfig(), running().contains("ntp server 10.9.9.9"));
        assertTrue(device.getRunningConfig(), running().contains("interface Gi0/1"));
        // the backup after the rollback is the system's own: it rolls nothing back again
        Thread.sleep(2000);
        assertEquals(0, count("SELECT count(*) FROM NCMOperationStateHolder WHERE operationstatus <> 'SUCCESS' AND resourceid = " + ID));
        assertEquals(1, count(UPLOADS));
        assertEquals(3, count(VERSIONS));
    }
}
