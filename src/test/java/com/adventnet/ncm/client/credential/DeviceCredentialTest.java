package com.adventnet.ncm.client.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMServerUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** A device's telnet credentials as the credential import servlet and a shared profile give them; the backup reads them back. */
public class DeviceCredentialTest {

    private static final long ID = 952101L;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.sql("INSERT INTO NCMProtocol (protocolname) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM NCMProtocol WHERE protocolname = ?)", "TELNET", "TELNET");
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (?, 't21-c1', 't21-Router')", ID);
        TestServer.sql("INSERT INTO IPResources (resourceid, ipaddress) VALUES (?, '127.0.0.22')", ID);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NCMProtocolCombination (deviceprotocolid, managementprotocolid, transferprotocolid, devicetemplateid, displayname) "
                + "SELECT ?, protocolid, protocolid, ?, 'TELNET' FROM NCMProtocol WHERE protocolname = 'TELNET'", ID, ID);
        for (String name : new String[] {"TELNET_LoginName", "TELNET_Password", "TELNET_Prompt", "TELNET_RemotePort"}) {
            TestServer.sql("INSERT INTO NCMCredentialValueDef (credentialname) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM NCMCredentialValueDef WHERE credentialname = ?)", name, name);
        }
        TestServer.sql("INSERT INTO NCMSharedProfile (profileid, profilename, issnmpprofile) VALUES (952101, 't21-profile', false)");
        TestServer.sql("INSERT INTO NCMProfileProps (profileid, propertyname, propertyvalue) VALUES (952101, 'TELNET_LoginName', 't21-profileuser'), (952101, 'TELNET_Password', 't21-profilepass')");
    }

    private static Map credentials() throws Exception {
        return NCMServerUtil.getCLIEnableLoginParams(ID, "TELNET");
    }

    @Test
    public void importedCredentialsAreTheOnesTheBackupReads() throws Exception {
        File file = File.createTempFile("t21-credentials", ".csv");
        Files.write(file.toPath(), "127.0.0.22,TELNET,t21-user,t21-pass,t21>,,,t21#\n".getBytes());
        String[] answer = TestServer.post("/HandleCredentialUpdate", "application/x-www-form-urlencoded",
                "USERID=admin&PASSWORD=admin&fileName=" + URLEncoder.encode(file.getPath(), "UTF-8"));
        assertTrue(answer[1], answer[1].contains("Updated Successfully"));
        assertEquals("t21-user", credentials().get("TELNET_LoginName"));
        assertEquals("t21-pass", credentials().get("TELNET_Password"));
        assertEquals("23", credentials().get("TELNET_RemotePort"));
    }

    @Test
    public void profileNamedInTheRequestGivesTheDeviceItsValues() throws Exception {
        Map values = new HashMap();
        values.put("RESOURCEID_LIST", new String[] {String.valueOf(ID)});
        values.put("protocolCombinationList", "TELNET");
        values.put("TELNET_PROFILELIST", "t21-profile");
        NCMCredentialUtil.getInstance().handleUpdateAction(new NCMCredentialRequest(values));
        assertEquals("t21-profileuser", credentials().get("TELNET_LoginName"));
        assertEquals("t21-profilepass", credentials().get("TELNET_Password"));
        values.put("TELNET_PROFILELIST", "t21-noprofile");
        try {
            NCMCredentialUtil.getInstance().handleUpdateAction(new NCMCredentialRequest(values));
            fail("a profile that does not exist was applied");
        } catch (Exception expected) {
            assertEquals("t21-profileuser", credentials().get("TELNET_LoginName"));
        }
    }
}
