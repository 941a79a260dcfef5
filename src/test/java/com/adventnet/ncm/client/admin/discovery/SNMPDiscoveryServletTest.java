package com.adventnet.ncm.client.admin.discovery;

import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;

import java.net.HttpURLConnection;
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
        UserManagementUtil.createUser("discovery-Administrator", "Discovery-secret1!", "Operator", false, null, null);
        HttpURLConnection con = TestServer.open("/SNMPDiscoveryServlet");
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.getOutputStream().write(("<request><iprangediscoveryparameters><username>discovery-Administrator</username><password>Discovery-secret1!</password>"
                + "<startip>127.0.18.1</startip><endip>127.0.18.2</endip><snmpversion>v2c</snmpversion><snmpport>16100</snmpport>"
                + "<readcommunity>public</readcommunity><writecommunity>private</writecommunity></iprangediscoveryparameters></request>").getBytes(StandardCharsets.UTF_8));
        String answer = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("<errorcode>501</errorcode>"));
    }
}
