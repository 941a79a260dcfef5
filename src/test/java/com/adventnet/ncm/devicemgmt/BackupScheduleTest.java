package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.util.HashMap;

import com.adventnet.ncm.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.junit.BeforeClass;
import org.junit.Test;

/** A schedule made the way the schedule screens make it runs its work flow through the scheduler. */
public class BackupScheduleTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void onceOnlyBackupScheduleRunsAndIsAudited() throws Exception {
        HashMap dg = TestServer.selectedDevice(939999L);
        HashMap prop = TestServer.onceSoon();
        DataObject schedule = DevicePollingUtils.getInstance().createSchedule("t3-once", "ncm@127.0.0.1",
                new String[] {"admin@127.0.0.1"}, dg, prop, 1L, "Configuration Backup", "true", "true", "false");
        Object scheduleId = schedule.getFirstValue("Schedule", "SCHEDULE_ID");
        Criteria bySchedule = new Criteria(new Column("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject audit = null;
        for (int i = 0; i < 100 && (audit == null || !audit.containsTable("Schedule_Audit")); i++) {
            Thread.sleep(100);
            audit = DataAccess.get("Schedule_Audit", bySchedule);
        }
        assertNotNull(audit.getFirstRow("Schedule_Audit"));
        assertEquals("SUCCESS", audit.getFirstValue("Schedule_Audit", "STATUS"));
        assertEquals(-1L, Scheduler.nextTime(scheduleId, System.currentTimeMillis()));
    }

    @Test
    public void backupScheduleWithOneNotifyBoxTickedMailsItsFailure() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            TestServer.get("/MailView.ve?FROM_ADDRESS=t31@localhost&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + smtp.getSmtp().getPort() + "&REQ_AUTH=false");
            // a device that answers on no port: its backup fails
            DeviceJobs.device(939831L, "t31-router", "Cisco IOS", "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PORT"},
                    new String[] {"t31", "t31", String.valueOf(TestServer.freePort())});
            DevicePollingUtils.getInstance().createSchedule("t31-notify", "t31@localhost", new String[] {"ops31@localhost"},
                    TestServer.selectedDevice(939831L), TestServer.onceSoon(), 1L, "Configuration Backup", "true", null, null);
            // the schedule looks at the backups it started once a minute
            assertTrue("no mail of the backup schedule", smtp.waitForIncomingEmail(90000, 1));
            assertEquals("ops31@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            smtp.stop();
        }
    }
}
