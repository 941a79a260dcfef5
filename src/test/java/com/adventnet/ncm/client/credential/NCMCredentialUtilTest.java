/*
 * Tests credential profiles through NCMCredentialUtil: profiles saved on the profile page, listed
 * by getProfileProperties and applied to SNMP devices by updateConnectionSpecProperties. device
 * builds a resource with an SNMP connection spec whose community is "public", then stores the
 * device's own ReadCommunity "own". readCommunity reads the stored credential value, while
 * community reads the connection spec. Each test compares both, so the two stores are seen to
 * agree or to stay apart.
 */
package com.adventnet.ncm.client.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMServerUtil;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/** Credential profiles: saved through the web application, listed and applied through NCMCredentialUtil. */
public class NCMCredentialUtilTest {

    /**
     * SNMP protocol id, looked up once in start and passed to every NCMCredentialUtil call.
     */
    private static Long SNMP;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        SNMP = NCMServerUtil.getProtocolId("SNMP");
    }

    private static Long device(long id) throws Exception {
        // The same string serves as resource name and as connection id.
        String spec = "credutil-cred-" + id;
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename) VALUES (?, ?)", id, spec);
        TestServer.sql("INSERT INTO ResourceConnection (connectionspecid, resourceid) VALUES (?, ?)", spec, id);
        TestServer.sql("INSERT INTO ConnectionSpec (connectionid) VALUES (?)", spec);
        TestServer.sql("INSERT INTO SnmpConnectionSpec (connectionid, snmpversion, community) VALUES (?, ?, ?)", spec, 1, "public");
        TestServer.sql("INSERT INTO IPParameters (remotehost, remoteport, transportparamsid) VALUES (?, ?, ?)", "127.0.0.1", 161, spec);
        // The device's own credential "own" differs from the connection's "public"; the last test
        // tells the two stores apart by this.
        NCMCredentialUtil.getInstance().updateUserInputDO(id, SNMP, new String[] {"ReadCommunity"}, new String[] {"own"});
        return Long.valueOf(id);
    }

    /** A credential profile saved on the profile page; its id. */
    private static long profile(String name, String fields) throws Exception {
        TestServer.get("/SharedProfileAddAction.do?PROFILENAME=" + name + "&IS_SNMP_PROFILE=false&snmp_version=1" + fields);
        // count returns the single value of the query, here the profile's id rather than a count.
        return TestServer.count("SELECT profileid FROM NCMSharedProfile WHERE profilename = ?", name);
    }

    private static Object community(Long resourceId) throws Exception {
        // The community kept in the device's SNMP connection spec.
        return NCMCredentialUtil.getInstance().getSnmpConnectionSpec(resourceId).getFirstValue("SnmpConnectionSpec", "Community");
    }

    private static Object readCommunity(Long resourceId) throws Exception {
        // The ReadCommunity kept as the device's credential value.
        return NCMCredentialUtil.getInstance().getNewCredentialValues(resourceId, SNMP, new String[] {"ReadCommunity"}).get("ReadCommunity");
    }

    @Test
    public void profileSavedThroughTheWebIsListed() throws Exception {
        profile("credutil-profile", "&snmp_readcommunity=credutil-ro&telnet_loginname=credutil-admin");
        Map props = (Map) NCMCredentialUtil.getInstance().getProfileProperties().get("credutil-profile");
        assertNotNull(props);
        assertEquals("credutil-ro", props.get("ReadCommunity"));
        assertEquals("credutil-admin", props.get("TELNET_LoginName"));
    }

    @Test
    public void deviceTakesTheProfileUntilItsOwnValueIsSet() throws Exception {
        Long id = device(940011L);
        // Applying the profile by id sets both the credential value and the connection spec to the
        // profile's community.
        NCMCredentialUtil.getInstance().updateConnectionSpecProperties(id, profile("credutil-snmp", "&snmp_readcommunity=credutil-shared"), SNMP);
        assertEquals("credutil-shared", readCommunity(id));
        assertEquals("credutil-shared", community(id));
        // a value of the device's own replaces the profile's
        NCMCredentialUtil.getInstance().updateUserInputDO(id, SNMP, new String[] {"ReadCommunity"}, new String[] {"credutil-own"});
        NCMCredentialUtil.getInstance().updateSnmpConnectionSpecProperties(id, SNMP);
        assertEquals("credutil-own", readCommunity(id));
        assertEquals("credutil-own", community(id));
    }

    @Test
    public void profileWithoutTheCredentialLeavesTheDeviceValue() throws Exception {
        Long id = device(940012L);
        // a profile that holds no read community at all (one saved on the page holds it as NULL, which is applied: reported)
        TestServer.sql("INSERT INTO NCMSharedProfile (profileid, profilename) VALUES (?, ?)", 940201L, "credutil-cli");
        TestServer.sql("INSERT INTO NCMProfileProps (profileid, propertyname, propertyvalue) VALUES (?, ?, ?)", 940201L, "TELNET_LoginName", "credutil-admin");
        NCMCredentialUtil.getInstance().updateConnectionSpecProperties(id, 940201L, SNMP);
        // Neither store changes: the credential stays "own" and the connection stays "public".
        assertEquals("own", readCommunity(id));
        assertEquals("public", community(id));
    }
}
