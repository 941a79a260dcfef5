/*
 * Checks what this installation, acting as master, answers to the read servlets a slave calls
 * without signing in. The class setup adds an Operator user with a mail address, which the user
 * listing test looks for. The template and show command tests create their own data through the
 * screens first. The show command test points the sync servlet back at this same server through
 * the ncm.masterip system property, then restores that property.
 */
package com.adventnet.ncm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** What a master installation gives its slaves to read: its users, custom templates and show commands (ReadUsersFromMasterServlet, ReadCustomTemplateServlet, SyncShowCommandServlet). */
public class MasterUsersTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        UserManagementUtil.createUser("master-master", "Master-secret!", "Operator", false, "master@ncm.test", null);
    }

    @Test
    public void masterListsEachUserWithRolePasswordAndMail() throws Exception {
        // answer[0] is the status code and answer[1] the body of the unsigned request.
        String[] answer = TestServer.getSignedOut("/ReadUsersFromMasterServlet");
        assertEquals("200", answer[0]);
        // The (?s) flag lets the dot cross line breaks. The elements must come in exactly this
        // order, with the password as 64 hex digits and the salt as one or more hex digits.
        assertTrue(answer[1], answer[1].matches("(?s).*<discoverydata><username>master-master</username><userrole>Operator</userrole>"
                + "<password>[0-9a-f]{64}</password><emailid>master@ncm.test</emailid><saltvalue>[0-9a-f]+</saltvalue></discoverydata>.*"));
        // a user without a mail address is sent as "nullvalue", which the slave reads as none
        assertTrue(answer[1], answer[1].matches("(?s).*<username>admin</username><userrole>Administrator</userrole>"
                + "<password>[0-9a-f]{64}</password><emailid>nullvalue</emailid>.*"));
    }

    @Test
    public void masterListsCustomTemplatesAsXmlThatSlavesRead() throws Exception {
        // Decoded, the name is "master-ntp & dns" and the contents are "ntp server %NTP% & <dns>".
        TestServer.post("/NCMNewTemplateView.ve", "EVENT_TYPE=Add&NAME=master-ntp+%26+dns&DESCRIPTION=master&TEMPLATE_TYPE=COMMAND_LINE_MODE&CONTENTS=ntp+server+%25NTP%25+%26+%3Cdns%3E");
        String[] answer = TestServer.getSignedOut("/ReadCustomTemplateServlet");
        // The body must be well-formed XML or parse throws. Each discoverydata element holds one
        // template.
        NodeList templates = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(answer[1])))
                .getElementsByTagName("discoverydata");
        String read = "";
        // Every template is joined as name=content; so the contains check finds this one among any
        // others. Per the assertion below, "<" comes back as "%$**" and ">" as "%$*#".
        for (int i = 0; i < templates.getLength(); i++) {
            Element template = (Element) templates.item(i);
            read += template.getElementsByTagName("templatename").item(0).getTextContent() + "=" + template.getElementsByTagName("content").item(0).getTextContent() + ";";
        }
        // angle brackets and slashes go in the master's own encoding, which the slave turns back
        assertTrue(read, read.contains("master-ntp & dns=ntp server %NTP% & %$**dns%$*#;"));
    }

    @Test
    public void slaveSyncKeepsACommandThatTwoVendorsShare() throws Exception {
        // The same alias and command are saved once for vendor 1 and once for vendor 2.
        for (String vendor : new String[] {"1", "2"}) {
            TestServer.post("/ManageShowCommandView.ve", "ALIAS=master-version&COMMAND=show+version&VENDOR=" + vendor);
        }
        // this installation is its own master: the sync reads the master's https address it is given
        String master = System.getProperty("ncm.masterip");
        // The servlet is given host, port and path only, ending in "?".
        System.setProperty("ncm.masterip", "127.0.0.1:" + System.getProperty("webserver.https.port") + "/ReadShowCommandsServlet?");
        try {
            assertEquals("200", TestServer.getSignedOut("/SyncShowCommandServlet")[0]);
        } finally {
            // The property is removed and then set again only if it was set before, so a property
            // that was absent stays absent for other tests.
            System.getProperties().remove("ncm.masterip");
            if (master != null) {
                System.setProperty("ncm.masterip", master);
            }
        }
        // Two vendor mappings and, below, two command rows: the sync leaves one command per vendor
        // and adds no copies.
        assertEquals(2, TestServer.count("SELECT count(*) FROM NCMShowCommands JOIN NCMShowCommandVendorMap USING (command_id) WHERE command_alias = 'master-version'"));
        assertEquals(2, TestServer.count("SELECT count(*) FROM NCMShowCommands WHERE command_alias = 'master-version'"));
    }
}
