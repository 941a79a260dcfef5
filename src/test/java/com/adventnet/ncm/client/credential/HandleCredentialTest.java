package com.adventnet.ncm.client.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.start.ToolRun;
import com.adventnet.ncm.util.NCMServerUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The credential update tool: the devices of a CSV file updated through the server's HTTPS connector. */
public class HandleCredentialTest {

    /**
     * Shared by all tests; its conf holds the server files and its logs hold the tool's output
     * file.
     */
    private static File home;

    private static File csv;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // the installation's conf: the shipped server.xml (on the port of this run) and keystore
        home = ToolRun.home();
        File conf = new File(System.getProperty("server.home"), "conf");
        // Replaces the attribute port="6060" with the port of this run; a server.xml without that
        // exact text is copied unchanged.
        Files.writeString(new File(home, "conf/server.xml").toPath(), Files.readString(new File(conf, "server.xml").toPath())
                .replace("port=\"6060\"", "port=\"" + System.getProperty("webserver.https.port") + "\""));
        Files.copy(new File(conf, "server.keystore").toPath(), new File(home, "conf/server.keystore").toPath());
        long id = 961601L;
        for (String protocol : new String[] {"TELNET", "SSH"}) {
            TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (?, ?, 'CiscoIOS')", id, "handle-" + protocol);
            TestServer.sql("INSERT INTO IPResources (resourceid, ipaddress) VALUES (?, ?)", id, "127.0.16." + (id - 961600L));
            TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) SELECT ?, devicetemplateid FROM NCMDeviceTemplate WHERE displayname = 'Cisco IOS'", id);
            id++;
        }
        csv = File.createTempFile("handle-credentials", ".csv");
        // The line starting with # names the columns. No row gives a port.
        Files.writeString(csv.toPath(), "# device, protocol, login, password, prompt\n127.0.16.1,TELNET,handle-user,handle-pass,r1>\n127.0.16.2,SSH,handle-user,handle-pass,r2#\n");
    }

    @Test
    public void devicesOfTheFileAreUpdatedOverHttps() throws Exception {
        String out = ToolRun.run(home, HandleCredential.class.getName(), Arrays.asList("admin", "admin", csv.getPath()));
        // The two spaces after "device" match the tool's output text exactly.
        assertTrue(out, out.contains("The device  127.0.16.1 Updated Successfully"));
        assertTrue(out, out.contains("The device  127.0.16.2 Updated Successfully"));
        assertTrue(Files.readString(new File(home, "logs/CredentialUpdateOutput.txt").toPath()).contains("127.0.16.2 Updated Successfully"));
        // the credentials the backup reads, with the protocol's port where the file gives none
        Map telnet = NCMServerUtil.getCLIEnableLoginParams(961601L, "TELNET");
        // The file gives no port, so the stored telnet port is 23.
        assertEquals("handle-user handle-pass 23", telnet.get("TELNET_LoginName") + " " + telnet.get("TELNET_Password") + " " + telnet.get("TELNET_RemotePort"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String out = ToolRun.run(home, HandleCredential.class.getName(), Arrays.asList("admin", "wrong", csv.getPath()));
        assertTrue(out, out.contains("Invalid User Name or Password"));
        // A refused login updates no device.
        assertTrue(out, !out.contains("Updated Successfully"));
    }

    @Test
    public void operatorIsRefusedWhateverHisLoginName() throws Exception {
        // The login name contains "Administrator" but the role is Operator, so the refusal has to
        // come from the role and not from the name.
        UserManagementUtil.createUser("handle-Administrator", "Handle-secret1!", "Operator", false, null, null);
        String out = ToolRun.run(home, HandleCredential.class.getName(), Arrays.asList("handle-Administrator", "Handle-secret1!", csv.getPath()));
        assertTrue(out, out.contains("This user does not have Administrative right") && !out.contains("Updated Successfully"));
    }
}
