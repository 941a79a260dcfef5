/*
 * Drives several admin jobs of the running server through their URLs and checks what they stored
 * with queries on the database. Class setup inserts one router, 918001, with a running-config file
 * of the same id and two versions, 918002 and 918003, numbered 1 and 2. The baseline, draft, graph
 * and scheduled-upload tests use these. All tests share one server and database, so every name
 * they create starts with "catalogue-" and the final counts can filter on it.
 */
package com.adventnet.ncm.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.adventnet.ncm.start.TestServer.count;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.persistence.DataObject;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs that run on the schema's columns and the shipped catalogue rows, signed in as admin. */
public class CatalogueJobsTest {

    /**
     * Serves as the resource id and the config file id; DEVICE + 1 and DEVICE + 2 are the two
     * version ids.
     */
    private static final long DEVICE = 918001L;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (?, 'catalogue-router', 'Router')", DEVICE);
        TestServer.sql("INSERT INTO NCMConfigFile (file_id, file_format, file_type) VALUES (?, 'Text', 'Running')", DEVICE);
        TestServer.sql("INSERT INTO NCMResourceConfigFile (resourceid, file_id) VALUES (?, ?)", DEVICE, DEVICE);
        for (long v = 1; v <= 2; v++) {
            // For v = 1, this stores version 918002 with number 1 and contents "hostname
            // catalogue-1\n", linked to file 918001 by the next insert.
            TestServer.sql("INSERT INTO NCMVersion (version_id, version_no, timestamp, file_contents, changed_by) VALUES (?, ?, now(), ?, 'admin')",
                    DEVICE + v, (int) v, ("hostname catalogue-" + v + "\n").getBytes(StandardCharsets.UTF_8));
            TestServer.sql("INSERT INTO NCMConfigFileVersion (version_id, file_id) VALUES (?, ?)", DEVICE + v, DEVICE);
        }
    }

    @Test
    public void changeManagementRuleIsStoredEnabledWithItsAction() throws Exception {
        assertTrue(TestServer.get("/ChangeMgmtViewController.cc")[1].contains("Running configuration changes"));
        // Shared request parameters; each call below appends its own rule name and port, so the
        // two rules differ only in PORT.
        String rule = "/ChangeMgmtViewController.ve?RULE_DESCR=d&CONDITION=2&CHANGETYPECONDITION=2&SEND_TRAP=on&HOST=127.0.0.1&COMMUNITY=public";
        TestServer.get(rule + "&RULE_NAME=catalogue-rule&PORT=162");
        assertEquals(1, count("SELECT count(*) FROM NCMChangeMgmtRule r JOIN NCMCMActions a ON a.rule_id = r.rule_id"
                + " JOIN NCMCMAvaActions v ON v.action_id = a.action_id WHERE r.rule_name = 'catalogue-rule' AND r.status = 1 AND v.action_name = 'SEND_TRAP'"));
        // a port that is no number: the rule is refused as a whole
        TestServer.get(rule + "&RULE_NAME=catalogue-bad-rule&PORT=abc");
        assertEquals(0, count("SELECT count(*) FROM NCMChangeMgmtRule WHERE rule_name = 'catalogue-bad-rule'"));
    }

    @Test
    public void changeManagementRuleWithoutActionIsEdited() throws Exception {
        String rule = "/ChangeMgmtViewController.ve?CONDITION=2&CHANGETYPECONDITION=2&RULE_NAME=catalogue-plain-rule&RULE_DESCR=";
        TestServer.get(rule + "d");
        // count returns the query's single value, so here it yields the rule id rather than a
        // count.
        long id = count("SELECT rule_id FROM NCMChangeMgmtRule WHERE rule_name = 'catalogue-plain-rule'");
        // Adding RULE_ID makes the same request an edit of that rule; the next check finds the
        // description "edited" on that id.
        TestServer.get(rule + "edited&RULE_ID=" + id);
        assertEquals(1, count("SELECT count(*) FROM NCMChangeMgmtRule WHERE rule_id = ? AND description = 'edited'", id));
    }

    @Test
    public void baselineIsMarkedAndMovesToTheNextVersion() throws Exception {
        String baseline = "SELECT count(*) FROM NCMConfigFileBaselineVersion b JOIN NCMLabel l ON l.label_id = b.label_id"
                + " WHERE b.file_id = ? AND b.version_id = ? AND l.label_name = 'BASELINE'";
        // First marks version 1 (DEVICE + 1) as the file's baseline.
        TestServer.get("/AssociateLabelAction.do?VERSION_ID=" + (DEVICE + 1) + "&LABEL_NAME=BASELINE&SET_AS_BASELINE=true");
        assertEquals(1, count(baseline, DEVICE, DEVICE + 1));
        // Marking version 2 must move the baseline, not add a second one: the baseline row then
        // names DEVICE + 2, and the file still has one label row.
        TestServer.get("/AssociateLabelAction.do?VERSION_ID=" + (DEVICE + 2) + "&LABEL_NAME=BASELINE&SET_AS_BASELINE=true");
        assertEquals(1, count(baseline, DEVICE, DEVICE + 2));
        assertEquals(1, count("SELECT count(*) FROM NCMConfigFileVersionLabel WHERE file_id = ?", DEVICE));
    }

    @Test
    public void draftFromScratchOpensAndItsDeleteLeavesNoRows() throws Exception {
        String create = "/NCMCreateNewDraftView.ve?RESOURCEID=" + DEVICE + "&ANNOTATION=a&FILE_CONTENTS=hostname";
        TestServer.get(create + "&DRAFT_NAME=catalogue-scratch");
        // VERSION_ID makes this draft based on version 1, which the join on NCMDraftVersion below
        // confirms.
        TestServer.get(create + "&DRAFT_NAME=catalogue-based&VERSION_ID=" + (DEVICE + 1));
        long scratch = count("SELECT draft_id FROM NCMDraft WHERE draft_name = 'catalogue-scratch'");
        String[] page = TestServer.get("/NCMDraftDetailsView.cc?RESOURCEID=" + DEVICE + "&DRAFT_ID=" + scratch);
        // page[0] is the status and page[1] the body, shown as the message if the status is not
        // "200".
        assertEquals(page[1], "200", page[0]);
        assertEquals(1, count("SELECT count(*) FROM NCMDraftVersion v JOIN NCMDraft d ON d.draft_id = v.draft_id WHERE d.draft_name = 'catalogue-based'"));
        for (String name : new String[] {"catalogue-scratch", "catalogue-based"}) {
            // Each draft's id is looked up by its name, so the delete request names both.
            TestServer.get("/NCMDeleteDraftAction.do?DRAFT_NAME=" + name + "&DRAFT_ID=" + count("SELECT draft_id FROM NCMDraft WHERE draft_name = ?", name));
        }
        assertEquals(0, count("SELECT count(*) FROM NCMDraft WHERE draft_name LIKE 'catalogue-%'"));
        assertEquals(0, count("SELECT count(*) FROM NCMResourceDraft WHERE resourceid = ?", DEVICE));
        // No draft version based on version 1 may remain once the based draft is deleted.
        assertEquals(0, count("SELECT count(*) FROM NCMDraftVersion WHERE base_version = ?", DEVICE + 1));
    }

    @Test
    public void reportCustomisationIsStoredAndChanged() throws Exception {
        String event = "/NCMCustomizeReportView.ve?CUSTOMIZE_DATA_VIEWNAME=ConfigChangesReport_RTab&DG_COMPONENT=false&TIMECOMPONENT=PREDEFINED&PREDEFINED_TIME=";
        // Two saves for the same user and view: a count of exactly 1 with time 'yesterday' shows
        // that the second save replaced the first instead of adding a row.
        TestServer.get(event + "last_30_days");
        TestServer.get(event + "yesterday");
        assertEquals(1, count("SELECT count(*) FROM NCMPredefinedTimeDC t JOIN NCMViewDC v ON v.view_id = t.view_id"
                + " JOIN AaaAccount a ON a.account_id = t.account_id JOIN AaaLogin l ON l.login_id = a.login_id"
                + " WHERE l.name = 'admin' AND v.view_name = 'ConfigChangesReport_RTab' AND t.time = 'yesterday'"));
    }

    @Test
    public void graphViewDrawsItsChart() throws Exception {
        String[] page = TestServer.get("/NCMGraphView.cc?REPORT_RESOURCEID=" + DEVICE);
        assertEquals(page[1], "200", page[0]);
        // The chart shows up in the page as a link under /cewolf.
        assertTrue(page[1], page[1].contains("/cewolf"));
    }

    @Test
    public void scheduleFormOffersTheReportTypes() throws Exception {
        // Reads, from the rows the schedule form offers, the TITLE of the row whose VIEWNAME is
        // DeviceModelReport_RTab.
        DataObject types = ReportTemplateUtil.getInstance().getAvailableSchReportTypes();
        assertEquals("Device Model Report", types.getValue("ViewConfiguration", "TITLE",
                new Criteria(new Column("ViewConfiguration", "VIEWNAME"), "DeviceModelReport_RTab", 0)));
    }

    @Test
    public void scheduledLabelUploadLeavesItsAudit() throws Exception {
        NCMScheduleDownload download = NCMScheduleDownload.getInstance();
        // The schedule fires about 1.5 s from now, for the label-based upload of the BASELINE
        // label to DEVICE.
        DataObject schedule = download.createDownloadSchedule("catalogue-upload", "catalogue-comment", download.getTaskInputForLabelBasedDownload("BASELINE"),
                new long[] {DEVICE}, System.currentTimeMillis() + 1500, 1L);
        Object scheduleId = schedule.getFirstValue("Schedule", "SCHEDULE_ID");
        String audit = "SELECT count(*) FROM NCMConfigAutomationAudit c JOIN Schedule_Audit s ON s.audit_id = c.audit_id"
                + " WHERE s.schedule_id = ? AND c.annotation = 'catalogue-comment' AND c.downloadtype = 'LABEL_BASED'";
        // Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as the audit row
        // appears; the assertion after it fails if the row never does.
        for (int i = 0; i < 100 && count(audit, scheduleId) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, count(audit, scheduleId));
    }
}
