package com.adventnet.ncm.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.reporting.utils.ReportSchedulingUtils;
import com.adventnet.ncm.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.BeforeClass;
import org.junit.Test;

/** A report schedule, as the schedule form makes it, mails its report as a PDF when the scheduler runs it. */
public class ScheduledReportTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.device(942501L, "t26-router");
    }

    @Test
    public void scheduledReportIsMailedAsPdf() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            assertTrue(TestServer.get("/MailView.ve?FROM_ADDRESS=t26@localhost&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT="
                    + smtp.getSmtp().getPort() + "&REQ_AUTH=false")[1].contains("SUCCESS"));
            ReportSchedulingUtils.getInstance().createSchedule("t26-models", "t26@localhost", new String[] {"ops26@localhost"}, "DeviceModelReport_RTab",
                    "yesterday", TestServer.selectedDevice(942501L), TestServer.onceSoon(), NCMUserMgmtUtil.getInstance().getLoginID("admin"));
            assertTrue("no report mail", smtp.waitForIncomingEmail(20000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            BodyPart attachment = ((MimeMultipart) mail.getContent()).getBodyPart(1);
            assertTrue(attachment.getFileName(), attachment.getFileName().startsWith("Device_Model_Report"));
            byte[] pdf = attachment.getInputStream().readAllBytes();
            assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        } finally {
            smtp.stop();
        }
    }
}
