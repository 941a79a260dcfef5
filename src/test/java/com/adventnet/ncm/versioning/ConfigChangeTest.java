package com.adventnet.ncm.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.devicemgmt.utils.RollbackUtil;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Versions of a device's configuration as a backup stores them: the diff pages, drafts, what a
 * rollback pushes, and the change notification mail of the device's change management rule.
 */
public class ConfigChangeTest {

    private static final long ID = 952001L;

    private static final String V1 = "hostname t21-r1\n!\ninterface Gi0/1\n!\nend\n";

    private static final String V2 = "hostname t21-r1\n!\ninterface Gi0/1\n!\nntp server 10.2.2.2\n!\nend\n";

    private static GreenMail mail;

    private static Long fileId;

    private static Long version1;

    private static Long version2;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        mail = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        TestServer.sql("UPDATE Mail_Server SET server_name = '127.0.0.1', port = ?", mail.getSmtp().getPort());
        TestServer.sql("UPDATE NCMClientProps SET propertyvalue = 't21-ncm@example.test' WHERE propertyname = 'FROM_MAIL_ADDRESS'");
        // the device, its personality and primary address
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (?, 't21-r1', 't21-Router')", ID);
        TestServer.sql("INSERT INTO NCMPersonality (personalityid, personalityname) VALUES (?, 't21-Router')", ID);
        TestServer.sql("INSERT INTO NCMDevicePersonality (personalityid, devicetemplateid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO IPv4Address (addressid, address) VALUES (?, '127.0.0.21')", ID);
        TestServer.sql("INSERT INTO NEComponent (networkelementid, resourceid) VALUES (?, ?)", ID, ID);
        TestServer.sql("INSERT INTO NEInterface (resourceid, neinterfaceaddressid, isprimary) VALUES (?, ?, true)", ID, ID);
        // a rule of the device: mail the diff of a changed running configuration (shipped condition 2, change type 1, action 1)
        TestServer.sql("INSERT INTO NCMChangeMgmtRule (rule_id, rule_name, condition_id, change_type_id) VALUES (9211, 't21-notify', 2, 1)");
        TestServer.sql("INSERT INTO NCMCMRuleResourceMap (resourceid, rule_id) VALUES (?, 9211)", ID);
        TestServer.sql("INSERT INTO NCMCMActions (rule_id, action_id) VALUES (9211, 1)");
        TestServer.sql("INSERT INTO Email_Task_Input (input_id, from_address, subject, message) VALUES (9211, 't21-ncm@example.test', 'Changed: $DEVICENAME', 'Rule $RULENAME')");
        TestServer.sql("INSERT INTO To_Address (input_id, to_address) VALUES (9211, 't21-ops@example.test')");
        TestServer.sql("INSERT INTO NCMCMEmailActionInfo (rule_id, action_id, input_id, email_format) VALUES (9211, 1, 9211, 'TEXT')");
        // two backups from the client, which name no one as the changer
        VersionUtils versions = VersionUtils.getInstance();
        fileId = versions.getFileId(ID, "Running");
        version1 = (Long) versions.checkInNewVersion(fileId, "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "t21", V1.getBytes(), "Running").getFirstValue("NCMVersion", "VERSION_ID");
        version2 = (Long) versions.checkInNewVersion(fileId, "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "t21", V2.getBytes(), "Running").getFirstValue("NCMVersion", "VERSION_ID");
    }

    @AfterClass
    public static void stop() {
        mail.stop();
    }

    @Test
    public void diffOfTwoVersionsShowsTheChangedLines() throws Exception {
        String[] page = TestServer.get("/NCMConfigFileDiffView.cc?VERSION_ID=" + version1 + "&VERSION_ID=" + version2);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("ntp server 10.2.2.2"));
        assertTrue(page[1].contains("Not Available"));
    }

    @Test
    public void draftMadeFromScratchIsShown() throws Exception {
        DataObject draft = new DraftUtils(NCMLookupUtil.getInstance().getPersistence()).checkInNewDraft(ID, "t21-scratch", "admin", "t21", "hostname t21-new\n".getBytes());
        String[] page = TestServer.get("/NCMDraftDetailsView.cc?RESOURCEID=" + ID + "&DRAFT_ID=" + draft.getFirstValue("NCMDraft", "DRAFT_ID"));
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("DRAFT_NAME=t21-scratch"));
    }

    @Test
    public void changeOfTheDeviceMailsItsDiff() throws Exception {
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Changed: t21-r1", message.getSubject());
        assertTrue(GreenMailUtil.getBody(message).contains("+ ntp server 10.2.2.2"));
    }

    @Test
    public void rollbackRemovesLaterLinesBeforeTheClosingEnd() throws Exception {
        String push = new String(RollbackUtil.getInstance().getRollbackContent(ID, "t21-Router", "t21-Upload", "Running", V1.getBytes()));
        assertTrue(push, push.endsWith("no ntp server 10.2.2.2\nend\n"));
    }
}
