package com.adventnet.ncm.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Versions of a device's configuration as a backup stores them: the diff page and the change
 * notification mail of the device's change management rule.
 */
public class ConfigChangeTest {

    private static final long ID = 952001L;

    private static final String V1 = "hostname change-r1\n!\ninterface Gi0/1\n!\nend\n";

    private static final String V2 = "hostname change-r1\n!\ninterface Gi0/1\n!\nntp server 10.2.2.2\n!\nend\n";

    private static GreenMail mail;

    private static Long fileId;

    private static Long version1;

    private static Long version2;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        mail = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        // the mail server and From address of the mail settings page, the device, and a rule of the device made on the
        // change management page: mail the diff of a changed running configuration (shipped condition 2, change type 1)
        TestServer.get("/MailView.ve?FROM_ADDRESS=change-ncm@example.test&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + mail.getSmtp().getPort() + "&REQ_AUTH=false");
        TestServer.device(ID, "change-r1");
        TestServer.get("/ChangeMgmtViewController.ve?RULE_NAME=change-notify&RULE_DESCR=d&CONDITION=2&CHANGETYPECONDITION=1&RESOURCEID=" + ID
                + "&SEND_EMAIL=on&EMAIL_SUBJECT=Changed:+%24DEVICENAME&EMAIL_MESSAGE=Rule+%24RULENAME&TO_ADDRESS=change-ops@example.test&APPEND_DIFF=on&EMAIL_FORMAT=TEXT");
        // two backups from the client, which name no one as the changer
        VersionUtils versions = VersionUtils.getInstance();
        fileId = versions.getFileId(ID, "Running");
        version1 = (Long) versions.checkInNewVersion(fileId, "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "change", V1.getBytes(), "Running").getFirstValue("NCMVersion", "VERSION_ID");
        version2 = (Long) versions.checkInNewVersion(fileId, "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "change", V2.getBytes(), "Running").getFirstValue("NCMVersion", "VERSION_ID");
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
    public void changeOfTheDeviceMailsItsDiff() throws Exception {
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Changed: change-r1", message.getSubject());
        assertTrue(GreenMailUtil.getBody(message).contains("+ ntp server 10.2.2.2"));
    }
}
