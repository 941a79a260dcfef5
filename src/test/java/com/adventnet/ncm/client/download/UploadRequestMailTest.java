/*
 * Checks that an Operator's request of a stored version on DownloadVersionView sends an alert mail
 * to the Operator's approver, with the Operator in copy. start runs a GreenMail SMTP server on a
 * free local port and sets it as the mail server without authentication. It adds a device, a
 * PowerUser approver for that device and an Operator linked to that approver. The test checks in a
 * version, signs the Operator in with a cookie jar and makes the request, then reads the captured
 * mail.
 */
package com.adventnet.ncm.client.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An Operator's upload of a stored version is an approval request: its alert mail goes to the approver, copied to the Operator. */
public class UploadRequestMailTest {

    /**
     * Device id used by the setup, the users' device selection and the checked-in version.
     */
    private static final long ID = 953301L;

    private static GreenMail mail;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // The SMTP server's port is the one posted as MAIL_SERVER_PORT below.
        mail = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        TestServer.get("/MailView.ve?FROM_ADDRESS=request-ncm@example.test&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + mail.getSmtp().getPort() + "&REQ_AUTH=false");
        TestServer.device(ID, "request-up-r1");
        // the approver and the Operator of the user pages
        TestServer.post("/UserAdminView.ve", "EVENT_TYPE=Add&loginName=request-approver&password=Request-first1!&roles=PowerUser&emailaddress=request-approver@example.test"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=" + ID);
        // SELECTEDUSERS takes the approver's login id, so this post has to come after the approver
        // is added.
        TestServer.post("/UserAdminView.ve", "EVENT_TYPE=Add&loginName=request-operator&password=Request-first1!&roles=Operator&emailaddress=request-operator@example.test"
                + "&SELECTEDUSERS=" + NCMUserMgmtUtil.getInstance().getLoginID("request-approver") + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=" + ID);
    }

    @AfterClass
    public static void stop() {
        mail.stop();
    }

    @Test
    public void operatorsUploadRequestMailsTheApproverCopyingTheOperator() throws Exception {
        VersionUtils versions = VersionUtils.getInstance();
        // Checks in a version of the device's Running file as admin and takes its VERSION_ID from
        // the returned data.
        Object version = versions.checkInNewVersion(versions.getFileId(ID, "Running"), "Text", "admin", null, new Timestamp(System.currentTimeMillis()), "request",
                "hostname request-up-r1\n".getBytes(StandardCharsets.UTF_8), "Running").getFirstValue("NCMVersion", "VERSION_ID");
        CookieManager operator = new CookieManager();
        // Opens a page first so the session exists before the form login is posted.
        TestServer.request(operator, "GET", "/NCMOperationAuditView.cc", null, null);
        String[] signIn = TestServer.request(operator, "POST", "/j_security_check", "application/x-www-form-urlencoded",
                "j_username=request-operator&j_password=Request-first1!".getBytes(StandardCharsets.UTF_8));
        // Follows the address in element 2 of the sign-in answer within the same session, which
        // completes the sign-in.
        TestServer.request(operator, "GET", new URL(signIn[2]).getFile(), null, null);
        TestServer.request(operator, "GET", "/DownloadVersionView.ve?VERSION_ID=" + version + "&RESOURCE_ID=" + ID, null, null);
        // Waits at most 15000 ms for one mail; a false result fails the test.
        assertTrue(mail.waitForIncomingEmail(15000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        // The subject ends with the requesting Operator's name.
        assertTrue(message.getSubject(), message.getSubject().endsWith("Requested by request-operator"));
        // The mail goes to the approver only, with the Operator alone in copy.
        assertArrayEquals(new InternetAddress[] {new InternetAddress("request-approver@example.test")}, message.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(new InternetAddress[] {new InternetAddress("request-operator@example.test")}, message.getRecipients(Message.RecipientType.CC));
    }
}
