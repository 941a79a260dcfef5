package com.adventnet.ncm.client.report;

import static com.adventnet.ncm.start.TestServer.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The web UI: a table view and a Struts action answering over HTTP on the started program. */
public class WebUITest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void operationAuditViewShowsTheInsertedRow() throws Exception {
        TestServer.device(920001L, "t2-router");
        TestServer.sql("INSERT INTO NCMOperationAudit (operation_audit_id, operationname, executedon, resourceid, resourcename, operationstatus, invokedby)"
                + " VALUES (?, ?, now(), ?, ?, ?, ?)", 920001L, "Backup", 920001L, "t2-router", "Success", "t2-alice");
        String[] page = TestServer.get("/NCMOperationAuditView.cc");
        assertEquals(page[1], "200", page[0]);
        assertTrue(page[1], page[1].contains("t2-router"));
        assertTrue(page[1], page[1].contains("t2-alice"));
    }

    @Test
    public void deletingASavedReportDeletesItsViewOnly() throws Exception {
        // as the custom report page saves a report (its save fails on this stand-in, reported): the report and its view
        TestServer.sql("INSERT INTO NCMCustomReports (customreportid, customreportname) VALUES (?, ?)", 920003L, "t2-saved");
        TestServer.sql("INSERT INTO ViewConfiguration (viewname_no, viewname) VALUES (?, ?)", 920003L, "t2-saved-view");
        TestServer.sql("INSERT INTO ViewConfiguration (viewname_no, viewname) VALUES (?, ?)", 920004L, "t2-saved-view-kept");
        TestServer.get("/CustomReportDeleteAction.do?CUSTOMREPORTID=920003&VIEWNAME=t2-saved-view");
        assertEquals(0, count("SELECT count(*) FROM NCMCustomReports WHERE customreportid = ?", 920003L));
        assertEquals(0, count("SELECT count(*) FROM ViewConfiguration WHERE viewname_no = ?", 920003L));
        assertEquals(1, count("SELECT count(*) FROM ViewConfiguration WHERE viewname_no = ?", 920004L));
    }

    @Test
    public void eventGoesBackToThePageItCameFrom() throws Exception {
        String[] page = TestServer.post("/NCMNewTemplateView.ve", "EVENT_TYPE=Add&NAME=t20-event-template&DESCRIPTION=d&TEMPLATE_TYPE=Telnet&CONTENTS=hostname+x&ROOT_VIEW=NCMOperationAuditView");
        assertEquals(page[1], "200", page[0]);
        assertTrue(page[1], page[1].contains("NCMOperationAuditView_TABLE"));
        assertEquals(1, count("SELECT count(*) FROM NCMTemplate WHERE template_name = ?", "t20-event-template"));
    }

    @Test
    public void missingNumberParameterIsABadRequest() throws Exception {
        assertEquals("400", TestServer.get("/NCMConfigDownloadView.cc")[0]);
    }
}
