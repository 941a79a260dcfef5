/*
 * Tests the compliance REST API against rows it creates itself. Setup reads the admin key made at
 * server start and adds device 920024. Through the API it then creates a rule, a rule group
 * holding it, and two policies on that group. It stores one policy's device association by SQL and
 * inserts a third policy already marked for delete. The tests list policies with and without the
 * association filter, copy a rule, and extend policies' rule groups through associateToPolicy. A
 * further test signs an operator in through the login form and checks that rule import and policy
 * association are refused. Ids are looked up by name with TestServer.count, which returns the
 * single value of a one-row query.
 */
package com.adventnet.ncm.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.api.APIUtil;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;

import java.net.CookieManager;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/** The compliance REST API, /api/compliance/{method}, answering from the database. */
public class ComplianceRESTApiTest {

    /**
     * Set once in start() and appended as apiKey to every API call, except the operator's session
     * calls.
     */
    private static String KEY;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // the key the start made for admin
        KEY = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
        // two policies made through the API, as the policy page makes them, one associated with a device; one that a
        // deletion marked because a check had run on it
        TestServer.device(920024L, "compliance-comp-dev");
        TestServer.get("/api/compliance/addRule?apiKey=" + KEY + "&COMPRULE_NAME=compliance-ntp&COMPRULE_DESCR=d&REMEDIATION_DESCR=&CRITERIA_TYPE=Simple"
                + "&VIOLATION_SEVERITY=Critical&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp");
        // TestServer.count here returns the id of the rule just created, which becomes the group's
        // only rule.
        TestServer.get("/api/compliance/addRuleGroup?apiKey=" + KEY + "&RULEGROUP_NAME=compliance-group&RULEGROUP_DESCR=d&COMPRULE_ID="
                + TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 'compliance-ntp'"));
        // Both policies share this prefix and the same rule group, and differ only in the name
        // appended below.
        String policy = "/api/compliance/addCompPolicy?apiKey=" + KEY + "&COMPPOLICY_DESCR=d&CONFIG_TYPE=Running&COMP_CRITERIA=ANY_FAILURE&COMPRULEGROUP_ID="
                + TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = 'compliance-group'");
        TestServer.get(policy + "&COMPPOLICY_NAME=compliance-policy-listed");
        TestServer.get(policy + "&COMPPOLICY_NAME=compliance-policy-associated");
        // the association the API would store (ASSOCIATE=true): its query fails on this build (reported)
        TestServer.sql("INSERT INTO NCMPolicyResourceMap (resourceid, comppolicy_id) SELECT 920024, comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'compliance-policy-associated'");
        // This row is inserted directly with a fixed id and marked_for_delete set to true; the
        // listing test expects it to be left out.
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name, config_type, marked_for_delete) VALUES (?, ?, ?, true)", 920023L, "compliance-policy-deleted", "running");
    }

    /**
     * Fetches up to 1000 rows, with query appended as extra parameters, and fails unless the
     * status is 200.
     */
    private static String list(String query) throws Exception {
        String[] res = TestServer.get("/api/compliance/getComplianceList?apiKey=" + KEY + "&rows=1000" + query);
        assertEquals(res[1], "200", res[0]);
        return res[1];
    }

    @Test
    public void complianceListHoldsThePoliciesMadeButNotTheDeletedOne() throws Exception {
        String body = list("");
        assertTrue(body, body.contains("compliance-policy-listed"));
        assertTrue(body, body.contains("compliance-policy-associated"));
        assertFalse("a policy marked for delete is listed: " + body, body.contains("compliance-policy-deleted"));
    }

    @Test
    public void associationListsThePoliciesNotYetOnTheDevice() throws Exception {
        // Only policies not yet mapped to the device should appear; the associated policy has the
        // map row from setup, and the listed one does not.
        String body = list("&ASSOCIATION=true&RESOURCEID=920024");
        assertTrue(body, body.contains("compliance-policy-listed"));
        assertFalse(body, body.contains("compliance-policy-associated"));
    }

    @Test
    public void aRuleIsCopiedUnderANewName() throws Exception {
        // The same rule fields as in setup, plus DUPL_RULE_NAME, store a copy under the new name.
        // Exactly one row must then carry that name.
        String[] res = TestServer.get("/api/compliance/addRule?apiKey=" + KEY + "&COMPRULE_NAME=compliance-ntp&DUPL_RULE_NAME=compliance-ntp-copy&COMPRULE_DESCR=d"
                + "&REMEDIATION_DESCR=&CRITERIA_TYPE=Simple&VIOLATION_SEVERITY=Critical&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp");
        assertTrue(res[1], res[1].contains("\"isSuccess\":true"));
        assertEquals(1L, TestServer.count("SELECT count(*) FROM NCMComplianceRule WHERE comprule_name = 'compliance-ntp-copy'"));
    }

    @Test
    public void editingAPolicyWhileAssociatingGivesTheListedPoliciesEveryRuleGroup() throws Exception {
        long group = TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = 'compliance-group'");
        TestServer.get("/api/compliance/addRuleGroup?apiKey=" + KEY + "&RULEGROUP_NAME=compliance-group-2&RULEGROUP_DESCR=d&COMPRULE_ID="
                + TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 'compliance-ntp'"));
        long group2 = TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = 'compliance-group-2'");
        String policy = "&COMPPOLICY_DESCR=d&CONFIG_TYPE=Running&COMP_CRITERIA=ANY_FAILURE";
        // The edited policy starts with group2 only, and the listed policy with group only.
        TestServer.get("/api/compliance/addCompPolicy?apiKey=" + KEY + policy + "&COMPPOLICY_NAME=compliance-policy-edited&COMPRULEGROUP_ID=" + group2);
        long edited = TestServer.count("SELECT comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'compliance-policy-edited'");
        long listed = TestServer.count("SELECT comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'compliance-policy-listed'");
        // CREATE_NEW with two group ids and COMPPOLICY_IDS should leave both the edited and the
        // listed policy mapped to both groups.
        String[] res = TestServer.get("/api/compliance/associateToPolicy?apiKey=" + KEY + policy + "&CREATE_NEW=true&COMPPOLICY_NAME=compliance-policy-edited"
                + "&COMPPOLICY_ID=" + edited + "&COMPRULEGROUP_IDS=" + group2 + "," + group + "&COMPPOLICY_IDS=" + listed);
        assertTrue(res[1], res[1].contains("\"isSuccess\":true"));
        // Three bind values: the policy id, then the two group ids for IN.
        String maps = "SELECT count(*) FROM NCMPolicyToRuleGrpMap WHERE comppolicy_id = ? AND comprulegroup_id IN (?, ?)";
        // 2 means both groups are mapped; the edited policy gains group, and the listed policy
        // gains group2 below.
        assertEquals(2L, TestServer.count(maps, edited, group, group2));
        assertEquals(2L, TestServer.count(maps, listed, group, group2));
    }

    @Test
    public void anOperatorCanNeitherImportRulesNorAssociatePolicies() throws Exception {
        UserManagementUtil.createUser("compliance-compliance-operator", "Compliance-secret!", "Operator", false, null, null);
        // The jar keeps the session cookie across the form login, so later requests act as the
        // operator without an API key.
        CookieManager jar = new CookieManager();
        // A protected page is requested first, so a session exists before the form login posts to
        // j_security_check.
        TestServer.request(jar, "GET", "/NCMOperationAuditView.cc", null, null);
        String[] signIn = TestServer.request(jar, "POST", "/j_security_check", "application/x-www-form-urlencoded", "j_username=compliance-compliance-operator&j_password=Compliance-secret!".getBytes("UTF-8"));
        // The login answer's redirect URL is in signIn[2]; getFile keeps its path and query for
        // the follow-up request on this server.
        TestServer.request(jar, "GET", new URL(signIn[2]).getFile(), null, null);
        String rules = "<RULES><RULE><RULE_NAME>compliance-imported</RULE_NAME><RULE_DESCRIPTION>d</RULE_DESCRIPTION><REMEDIATION_DESCRIPTION/><VIOLATION_SEVERITY>Critical</VIOLATION_SEVERITY>"
                + "<REMEDIATION_TEMPLATE_NAME>None</REMEDIATION_TEMPLATE_NAME><CRITERIA><SIMPLE_CONDITION>Should Contain All</SIMPLE_CONDITION><SIMPLE_PATTERN>ntp</SIMPLE_PATTERN>"
                + "<SIMPLE_ALLOWED_COUNT>0</SIMPLE_ALLOWED_COUNT><TYPE>Simple</TYPE></CRITERIA></RULE></RULES>";
        // The import must report failure, and the count that follows confirms that no rule was
        // stored.
        String[] imported = TestServer.request(jar, "POST", "/api/compliance/importRuleXML", TestServer.MULTIPART, TestServer.multipart("file", "Rules.xml", rules));
        assertTrue(imported[1], imported[1].contains("\"isSuccess\":false"));
        assertEquals(0L, TestServer.count("SELECT count(*) FROM NCMComplianceRule WHERE comprule_name = 'compliance-imported'"));
        long listed = TestServer.count("SELECT comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'compliance-policy-listed'");
        // The operator's association request must fail, and the map-row count confirms that the
        // device still lacks the listed policy.
        String[] associated = TestServer.request(jar, "GET", "/api/compliance/exeAssociatePolicies?RESOURCEID=920024&ASSIGNED_POLICIES=" + listed, null, null);
        assertTrue(associated[1], associated[1].contains("\"isSuccess\":false"));
        assertEquals(0L, TestServer.count("SELECT count(*) FROM NCMPolicyResourceMap WHERE resourceid = 920024 AND comppolicy_id = ?", listed));
    }
}
