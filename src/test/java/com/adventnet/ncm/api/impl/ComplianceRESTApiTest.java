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
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name, config_type, marked_for_delete) VALUES (?, ?, ?, false)", 920021L, "t2-policy-listed", "running");
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name, config_type, marked_for_delete) VALUES (?, ?, ?, false)", 920022L, "t2-policy-associated", "running");
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name, config_type, marked_for_delete) VALUES (?, ?, ?, true)", 920023L, "t2-policy-deleted", "running");
        TestServer.sql("INSERT INTO NCMPolicyResourceMap (resourceid, comppolicy_id) VALUES (?, ?)", 920024L, 920022L);
    }

    private static String list(String query) throws Exception {
        String[] res = TestServer.get("/api/compliance/getComplianceList?apiKey=" + KEY + "&rows=1000" + query);
        assertEquals(res[1], "200", res[0]);
        return res[1];
    }

    @Test
    public void complianceListHoldsTheInsertedPolicy() throws Exception {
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

    @Test
    public void badCallsAreRefused() throws Exception {
        assertEquals("401", TestServer.getSignedOut("/api/compliance/getComplianceList")[0]);
        assertEquals("401", TestServer.getSignedOut("/api/compliance/getComplianceList?apiKey=t2-wrong-key")[0]);
        assertEquals("404", TestServer.get("/api/compliance/noSuchCall?apiKey=" + KEY)[0]);
    }
}
