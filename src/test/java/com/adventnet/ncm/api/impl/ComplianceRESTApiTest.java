package com.adventnet.ncm.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.api.APIUtil;
import com.adventnet.ncm.start.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The compliance REST API, /api/compliance/{method}, answering from the database. */
public class ComplianceRESTApiTest {

    private static String KEY;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // the key the start made for admin
        KEY = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
        // two policies made through the API, as the policy page makes them, one associated with a device; one that a
        // deletion marked because a check had run on it
        TestServer.device(920024L, "t2-comp-dev");
        TestServer.get("/api/compliance/addRule?apiKey=" + KEY + "&COMPRULE_NAME=t2-ntp&COMPRULE_DESCR=d&REMEDIATION_DESCR=&CRITERIA_TYPE=Simple"
                + "&VIOLATION_SEVERITY=Critical&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp");
        TestServer.get("/api/compliance/addRuleGroup?apiKey=" + KEY + "&RULEGROUP_NAME=t2-group&RULEGROUP_DESCR=d&COMPRULE_ID="
                + TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = 't2-ntp'"));
        String policy = "/api/compliance/addCompPolicy?apiKey=" + KEY + "&COMPPOLICY_DESCR=d&CONFIG_TYPE=Running&COMP_CRITERIA=ANY_FAILURE&COMPRULEGROUP_ID="
                + TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = 't2-group'");
        TestServer.get(policy + "&COMPPOLICY_NAME=t2-policy-listed");
        TestServer.get(policy + "&COMPPOLICY_NAME=t2-policy-associated");
        // the association the API would store (ASSOCIATE=true): its query fails on this build (reported)
        TestServer.sql("INSERT INTO NCMPolicyResourceMap (resourceid, comppolicy_id) SELECT 920024, comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 't2-policy-associated'");
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name, config_type, marked_for_delete) VALUES (?, ?, ?, true)", 920023L, "t2-policy-deleted", "running");
    }

    private static String list(String query) throws Exception {
        String[] res = TestServer.get("/api/compliance/getComplianceList?apiKey=" + KEY + "&rows=1000" + query);
        assertEquals(res[1], "200", res[0]);
        return res[1];
    }

    @Test
    public void complianceListHoldsThePoliciesMadeButNotTheDeletedOne() throws Exception {
        String body = list("");
        assertTrue(body, body.contains("t2-policy-listed"));
        assertTrue(body, body.contains("t2-policy-associated"));
        assertFalse("a policy marked for delete is listed: " + body, body.contains("t2-policy-deleted"));
    }

    @Test
    public void associationListsThePoliciesNotYetOnTheDevice() throws Exception {
        String body = list("&ASSOCIATION=true&RESOURCEID=920024");
        assertTrue(body, body.contains("t2-policy-listed"));
        assertFalse(body, body.contains("t2-policy-associated"));
    }
}
