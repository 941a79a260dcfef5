/*
 * Checks web UI pages and actions over HTTP on the started server, mostly through TestServer's
 * admin requests. One test signs in separately, as a new operator with its own cookies. Rows are
 * inserted directly or through forms, and each test then checks the page body, the status or
 * database counts.
 */
package com.adventnet.ncm.client.report;

import static com.adventnet.ncm.start.TestServer.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import java.net.CookieManager;
import java.net.URL;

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
        TestServer.device(920001L, "webui-router");
        // Inserted directly, so the page must show the resource name and the invoking user from
        // this row.
        TestServer.sql("INSERT INTO NCMOperationAudit (operation_audit_id, operationname, executedon, resourceid, resourcename, operationstatus, invokedby)"
                + " VALUES (?, ?, now(), ?, ?, ?, ?)", 920001L, "Backup", 920001L, "webui-router", "Success", "webui-alice");
        String[] page = TestServer.get("/NCMOperationAuditView.cc");
        assertEquals(page[1], "200", page[0]);
        assertTrue(page[1], page[1].contains("webui-router"));
        assertTrue(page[1], page[1].contains("webui-alice"));
    }

    @Test
    public void deletingASavedReportDeletesItsViewOnly() throws Exception {
        // as the custom report page saves a report (its save fails on this stand-in, reported): the report and its view
        TestServer.sql("INSERT INTO NCMCustomReports (customreportid, customreportname) VALUES (?, ?)", 920003L, "webui-saved");
        TestServer.sql("INSERT INTO ViewConfiguration (viewname_no, viewname) VALUES (?, ?)", 920003L, "webui-saved-view");
        // A second view that the delete request does not name, used to show that only the named
        // view is removed.
        TestServer.sql("INSERT INTO ViewConfiguration (viewname_no, viewname) VALUES (?, ?)", 920004L, "webui-saved-view-kept");
        TestServer.get("/CustomReportDeleteAction.do?CUSTOMREPORTID=920003&VIEWNAME=webui-saved-view");
        assertEquals(0, count("SELECT count(*) FROM NCMCustomReports WHERE customreportid = ?", 920003L));
        assertEquals(0, count("SELECT count(*) FROM ViewConfiguration WHERE viewname_no = ?", 920003L));
        assertEquals(1, count("SELECT count(*) FROM ViewConfiguration WHERE viewname_no = ?", 920004L));
    }

    @Test
    public void customReportEditOffersAnOperatorHisDevicesOnly() throws Exception {
        TestServer.device(920021L, "webui-op-own");
        TestServer.device(920022L, "webui-op-report");
        TestServer.device(920023L, "webui-op-other");
        // The operator is given device 920021 only.
        TestServer.post("/UserAdminView.ve", "EVENT_TYPE=Add&loginName=webui-operator&password=Webui-first!x&roles=Operator&emailaddress=webui@example.com"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=920021");
        TestServer.post("/AddCompRuleView.ve", "COMPRULE_NAME=webui-rule&COMPRULE_DESCR=d&CRITERIA_TYPE=Simple&VIOLATION_SEVERITY=Major&REMEDIATION_DESCR=&REMEDIATION_TEMPLATE=-1"
                + "&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp");
        // The admin saves a compliance report for device 920022 with the rule created just above,
        // so its devices are not the operator's.
        TestServer.get("/NCMCustomReportsView.ve?EVENT_TYPE=Save&REPORT_TYPE_VAL=compliance_report&REPORT_NAME=webui-comp&REPORT_OPTION=SelectDevices&DEVICESSELECTED=920022"
                + "&ComplianceOption=RULEIDS&COMP_DETAILS=" + count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 'webui-rule'") + "&COMPLIANCE_SHOW_RESULT=ALL_RULES&IS_CREATE=true");
        // the operator opens the saved report to edit it: the devices offered are his
        CookieManager operator = new CookieManager();
        // The first GET of a protected page starts the session that the form login below belongs
        // to.
        TestServer.request(operator, "GET", "/NCMOperationAuditView.cc", null, null);
        // Form login through j_security_check. The third element of the result holds a URL, whose
        // path and query are then requested in the same cookie session to finish the sign-in.
        String[] signIn = TestServer.request(operator, "POST", "/j_security_check", "application/x-www-form-urlencoded", "j_username=webui-operator&j_password=Webui-first!x".getBytes("UTF-8"));
        TestServer.request(operator, "GET", new URL(signIn[2]).getFile(), null, null);
        String page = TestServer.request(operator, "GET", "/NCMCustomReportsView.cc?CUSTOMREPORTID="
                + count("SELECT customreportid FROM NCMCustomReports WHERE customreportname = 'webui-comp'"), null, null)[1];
        // The offered list must include the operator's own device as "920021=webui-op-own" and
        // must not include webui-op-other.
        assertTrue(page, page.contains("920021=webui-op-own") && !page.contains("webui-op-other"));
    }

    @Test
    public void eventGoesBackToThePageItCameFrom() throws Exception {
        // ROOT_VIEW names the page to return to, so the answer must carry that view's table after
        // the template is added.
        String[] page = TestServer.post("/NCMNewTemplateView.ve", "EVENT_TYPE=Add&NAME=webui-event-template&DESCRIPTION=d&TEMPLATE_TYPE=Telnet&CONTENTS=hostname+x&ROOT_VIEW=NCMOperationAuditView");
        assertEquals(page[1], "200", page[0]);
        assertTrue(page[1], page[1].contains("NCMOperationAuditView_TABLE"));
        assertEquals(1, count("SELECT count(*) FROM NCMTemplate WHERE template_name = ?", "webui-event-template"));
    }

    @Test
    public void missingNumberParameterIsABadRequest() throws Exception {
        // Sent with no parameters at all, the page must answer 400.
        assertEquals("400", TestServer.get("/NCMConfigDownloadView.cc")[0]);
    }
}
