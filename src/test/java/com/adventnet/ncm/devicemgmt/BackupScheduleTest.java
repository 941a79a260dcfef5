/*
 * Creates schedules through the same utility calls and web forms the schedule screens use, then
 * checks what the running scheduler leaves behind. A run's status is read from Schedule_Audit,
 * report files from NCMScheduleResultAudit, and recipients from To_Address. The notice mail is
 * caught by a GreenMail SMTP server on loopback. Each wait for a run is a bounded poll, so a
 * schedule that never fires ends in a failed assertion instead of a hang. The tests share one
 * started server and keep their rows apart by schedule and device names.
 */
package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.devicemgmt.schedule.NCMPeriodicScheduleUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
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
        DataObject schedule = DevicePollingUtils.getInstance().createSchedule("schedule-once", "ncm@127.0.0.1",
                new String[] {"admin@127.0.0.1"}, dg, prop, 1L, "Configuration Backup", "true", "true", "false");
        Object scheduleId = schedule.getFirstValue("Schedule", "SCHEDULE_ID");
        Criteria bySchedule = new Criteria(new Column("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject audit = null;
        // Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as the fetched
        // DataObject holds the Schedule_Audit table.
        for (int i = 0; i < 100 && (audit == null || !audit.containsTable("Schedule_Audit")); i++) {
            Thread.sleep(100);
            audit = DataAccess.get("Schedule_Audit", bySchedule);
        }
        // If the poll ran out without a row, this assertion is where the missing run shows up.
        assertNotNull(audit.getFirstRow("Schedule_Audit"));
        assertEquals("SUCCESS", audit.getFirstValue("Schedule_Audit", "STATUS"));
        // A once-only schedule must have no run left after this one, which the scheduler reports
        // as -1.
        assertEquals(-1L, Scheduler.nextTime(scheduleId, System.currentTimeMillis()));
    }

    @Test
    public void discoverySchedulesDueTogetherEachAuditTheirOwnReport() throws Exception {
        // Both schedules get the same timing map, so they fall due at the same moment.
        HashMap together = TestServer.onceSoon();
        NCMPeriodicScheduleUtil.getInstance().createDeviceDiscoverySchedule("discovery-a", "ncm@127.0.0.1", new String[] {"ops@localhost"}, "127.0.0.1", "127.0.0.2", together, 1L);
        NCMPeriodicScheduleUtil.getInstance().createDeviceDiscoverySchedule("discovery-b", "ncm@127.0.0.1", new String[] {"ops@localhost"}, "127.0.0.3", "127.0.0.4", together, 1L);
        String ofBoth = " JOIN Schedule USING (schedule_id) WHERE schedule_name IN ('discovery-a', 'discovery-b')";
        // Waits about ten seconds at most for both schedules to have at least one audit row
        // between them.
        for (int i = 0; i < 100 && TestServer.count("SELECT count(*) FROM Schedule_Audit" + ofBoth) < 2; i++) {
            Thread.sleep(100);
        }
        // Counting distinct file paths gives 2 only when each run audited its own report; two runs
        // pointing at one file would count 1.
        assertEquals(2, TestServer.count("SELECT count(DISTINCT filepath) FROM NCMScheduleResultAudit JOIN Schedule_Audit USING (audit_id)" + ofBoth));
    }

    @Test
    public void backupScheduleWithOneNotifyBoxTickedMailsItsFailure() throws Exception {
        // A free port on loopback keeps the SMTP server clear of any other listener.
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            // Points the product's mail settings at the GreenMail server before the schedule
            // exists, so the failure notice is sent there.
            TestServer.get("/MailView.ve?FROM_ADDRESS=schedule@localhost&MAIL_SERVER_NAME=127.0.0.1&MAIL_SERVER_PORT=" + smtp.getSmtp().getPort() + "&REQ_AUTH=false");
            // a device that answers on no port: its backup fails
            DeviceJobs.device(939831L, "schedule-router", "Cisco IOS", "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PORT"},
                    new String[] {"schedule", "schedule", String.valueOf(TestServer.freePort())});
            // Only the first notify flag is "true" and the two after it are null, which is the
            // one-box-ticked case.
            DevicePollingUtils.getInstance().createSchedule("schedule-notify", "schedule@localhost", new String[] {"ops@localhost"},
                    TestServer.selectedDevice(939831L), TestServer.onceSoon(), 1L, "Configuration Backup", "true", null, null);
            // the schedule looks at the backups it started once a minute
            assertTrue("no mail of the backup schedule", smtp.waitForIncomingEmail(90000, 1));
            // The mail must go to the recipient the schedule was created with.
            assertEquals("ops@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void scheduleEditedWithSpacesAfterCommasKeepsItsRecipients() throws Exception {
        // The schedule is created through the add form, so the form's own handling stores the
        // recipient and the device query.
        TestServer.post("/NCMAddScheduleView.ve", "TASK_TYPE=Configuration+Backup&SCHEDULE_NAME=schedule-daily&EMAIL_RECIPIENTS=ops%40localhost&SCHEDULE_TYPE=Daily"
                + "&DAILY_START_TIME_HOUR=3&DAILY_START_TIME_MIN=0&ComponentSelection=SpecificDevice&SELECTEDDEVICES=939999");
        long scheduleId = TestServer.count("SELECT schedule_id FROM Schedule WHERE schedule_name = 'schedule-daily'");
        // The polling query id bound to this schedule's task input has to be posted back with the
        // properties form.
        long query = TestServer.count("SELECT queryid FROM NCMPollingCriteria JOIN Task_Input USING (instance_id) WHERE schedule_id = ?", scheduleId);
        // "%2C+" decodes to a comma followed by a space, so the form carries "ops1@localhost,
        // ops2@localhost".
        TestServer.post("/NCMSchedulePropertiesView.ve", "SCHEDULE_ID=" + scheduleId + "&TASK_TYPE=Configuration+Backup&SCHEDULE_TYPE=Daily&DAILY_START_TIME_HOUR=4"
                + "&DAILY_START_TIME_MIN=0&ComponentSelection=SpecificDevice&SELECTEDDEVICES=939999&QUERYID=" + query + "&SCHEDULE_STATUS=ENABLE"
                + "&EMAIL_RECIPIENTS=ops1%40localhost%2C+ops2%40localhost");
        // The count is 2 only if both addresses were stored exactly; one that kept the leading
        // space would not match the IN list.
        assertEquals(2, TestServer.count("SELECT count(*) FROM To_Address JOIN NCMEmailRecipients USING (input_id) JOIN Task_Input USING (instance_id) "
                + "WHERE schedule_id = ? AND to_address IN ('ops1@localhost', 'ops2@localhost')", scheduleId));
    }

    @Test
    public void anOperatorRemovesHisOwnSchedulesOnly() throws Exception {
        // The form ends with SCHEDULE_NAME=, so each post appends its own schedule name.
        String form = "TASK_TYPE=Configuration+Backup&EMAIL_RECIPIENTS=ops%40localhost&SCHEDULE_TYPE=Daily&DAILY_START_TIME_HOUR=3&DAILY_START_TIME_MIN=0"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=939999&SCHEDULE_NAME=";
        // This schedule is added through TestServer.post, outside the operator's session.
        TestServer.post("/NCMAddScheduleView.ve", form + "schedule-admins");
        // The operator user is created with access to the same device the schedules use.
        TestServer.post("/UserAdminView.ve", "EVENT_TYPE=Add&loginName=schedule-operator&password=Schedule-first!x&roles=Operator&emailaddress=schedule@example.com"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=939999");
        // The returned CookieManager carries the operator's session for each request that follows.
        CookieManager operator = TestServer.signIn("schedule-operator", "Schedule-first!x");
        TestServer.request(operator, "POST", "/NCMAddScheduleView.ve", "application/x-www-form-urlencoded", (form + "schedule-operators").getBytes(StandardCharsets.UTF_8));
        // The operator asks to remove both schedules, his own and the one added outside his
        // session.
        for (String name : new String[] {"schedule-admins", "schedule-operators"}) {
            TestServer.request(operator, "POST", "/ScheduleMenuAction.do", "application/x-www-form-urlencoded", ("ACTION_TYPE=REMOVE&LOGIN_NAME=schedule-operator&SCHEDULE_ID="
                    + TestServer.count("SELECT schedule_id FROM Schedule WHERE schedule_name = ?", name)).getBytes(StandardCharsets.UTF_8));
        }
        // The schedule not made by the operator must survive his remove request.
        assertEquals(1, TestServer.count("SELECT count(*) FROM Schedule WHERE schedule_name = 'schedule-admins'"));
        assertEquals(0, TestServer.count("SELECT count(*) FROM Schedule WHERE schedule_name = 'schedule-operators'"));
    }
}
