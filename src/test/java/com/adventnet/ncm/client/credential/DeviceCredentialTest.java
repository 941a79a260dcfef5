/*
 * Checks that naming a shared profile in a credential update request copies the profile's telnet
 * login and password onto a device, as getCLIEnableLoginParams reads them back. It also checks
 * that naming a profile that does not exist throws and keeps the values already stored. start
 * inserts one Cisco IOS device and saves the profile through the profile page.
 */
package com.adventnet.ncm.client.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMServerUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** A device's telnet credentials as a shared profile gives them; the backup reads them back. */
public class DeviceCredentialTest {

    /**
     * One device id, used both by the setup rows and by credentials().
     */
    private static final long ID = 952101L;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // a device of the shipped type Cisco IOS, reached over telnet, and a profile of telnet credentials made on the profile page
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (?, 'devcred-c1', 'CiscoIOS')", ID);
        // Takes the template id by display name, so the device gets the shipped Cisco IOS
        // template.
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) SELECT ?, devicetemplateid FROM NCMDeviceTemplate WHERE displayname = 'Cisco IOS'", ID);
        TestServer.get("/SharedProfileAddAction.do?PROFILENAME=devcred-profile&IS_SNMP_PROFILE=false&snmp_version=1&telnet_loginname=devcred-profileuser&telnet_password=devcred-profilepass");
    }

    /**
     * The map's keys carry the protocol prefix, for example TELNET_LoginName.
     */
    private static Map credentials() throws Exception {
        return NCMServerUtil.getCLIEnableLoginParams(ID, "TELNET");
    }

    @Test
    public void profileNamedInTheRequestGivesTheDeviceItsValues() throws Exception {
        Map values = new HashMap();
        // The resource list goes in as a String array; the other values go in as plain strings.
        values.put("RESOURCEID_LIST", new String[] {String.valueOf(ID)});
        values.put("protocolCombinationList", "TELNET");
        values.put("TELNET_PROFILELIST", "devcred-profile");
        NCMCredentialUtil.getInstance().handleUpdateAction(new NCMCredentialRequest(values));
        assertEquals("devcred-profileuser", credentials().get("TELNET_LoginName"));
        assertEquals("devcred-profilepass", credentials().get("TELNET_Password"));
        // Reuses the same map with only the profile name changed.
        values.put("TELNET_PROFILELIST", "devcred-noprofile");
        try {
            NCMCredentialUtil.getInstance().handleUpdateAction(new NCMCredentialRequest(values));
            fail("a profile that does not exist was applied");
        } catch (Exception expected) {
            // The failed update left the profile's login in place.
            assertEquals("devcred-profileuser", credentials().get("TELNET_LoginName"));
        }
    }
}
