/*
 * Posts an XML IP-range discovery request to /SNMPDiscoveryServlet with a fresh cookie jar, so
 * only the username and password inside the XML identify the caller. The user is an Operator whose
 * login name contains Administrator. The servlet must still answer with error code 501, so the
 * role decides and not the name.
 */
package com.adventnet.ncm.client.admin.discovery;

import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;

import java.net.CookieManager;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** A discovery of an address range asked for by another program (SNMPDiscoveryServlet), with a user's sign-in in the request. */
public class SNMPDiscoveryServletTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void operatorIsRefusedWhateverHisLoginName() throws Exception {
        // The name ends in Administrator, but the role given is Operator.
        UserManagementUtil.createUser("discovery-Administrator", "Discovery-secret1!", "Operator", false, null, null);
        // signed out, as another program calls it
        String answer = TestServer.request(new CookieManager(), "POST", "/SNMPDiscoveryServlet", "text/xml", ("<request><iprangediscoveryparameters><username>discovery-Administrator</username><password>Discovery-secret1!</password>"
                + "<startip>127.0.18.1</startip><endip>127.0.18.2</endip><snmpversion>v2c</snmpversion><snmpport>16100</snmpport>"
                + "<readcommunity>public</readcommunity><writecommunity>private</writecommunity></iprangediscoveryparameters></request>").getBytes(StandardCharsets.UTF_8))[1];
        // Error code 501 is the refusal the test expects for an Operator.
        assertTrue(answer, answer.contains("<errorcode>501</errorcode>"));
    }
}
