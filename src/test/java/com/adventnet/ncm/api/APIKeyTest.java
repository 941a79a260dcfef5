/*
 * Tests API keys and the REST calls that accept them. Setup starts the test server, creates an
 * administrator and an operator, and issues each of them a key. It then inserts two configlet
 * executions: one run by the operator and one by another login name. Tests send the keys as the
 * apiKey query parameter or as the X-API-Key header. They check what each role sees, that missing,
 * unknown or removed keys get 401 and unknown routes get 404, and how a key is replaced and
 * deleted. Every test relies on the static keys set in start().
 */
package com.adventnet.ncm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/** API keys issued by APIKeyGenerator and stored in the database, and the REST API (/api/...) that takes them. */
public class APIKeyTest {

    /**
     * One generator serves the setup and every test; as keyIsReplacedAndRemoved shows, a user who
     * already holds a key is refused a second one from generateAPIKey.
     */
    private static final APIKeyGenerator GENERATOR = new APIKeyGenerator();
    private static String adminKey;
    private static String operatorKey;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        UserManagementUtil.createUser("apikey-apiadmin", "Apikey-secret!", "Administrator", false, null, null);
        UserManagementUtil.createUser("apikey-apiop", "Apikey-secret!", "Operator", false, null, null);
        adminKey = GENERATOR.generateAPIKey("apikey-apiadmin", -1L);
        operatorKey = GENERATOR.generateAPIKey("apikey-apiop", -1L);
        // Each row is {execution_id, login_name}; the whole row binds both placeholders of the
        // first insert, and run[0] alone binds the second. The tests look for the ids 910001 and
        // 910002 in response bodies.
        for (Object[] run : new Object[][] {{910001L, "apikey-apiop"}, {910002L, "apikey-other"}}) {
            TestServer.sql("INSERT INTO NCMBulkExecution (execution_id, status, start_time, login_name) VALUES (?, 'SUCCESS', now(), ?)", run);
            TestServer.sql("INSERT INTO NCMRESTConfigletsExecution (execution_id, operation_name, action) VALUES (?, 'apikey-op', 'GET')", run[0]);
        }
    }

    /** GET with the key in the X-API-Key header; the status and the body. */
    private static String[] getWithHeader(String path, String key) throws Exception {
        URL url = new URL("http://127.0.0.1:" + System.getProperty("webserver.port") + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestProperty("X-API-Key", key);
        int status = con.getResponseCode();
        // HttpURLConnection.getInputStream throws for statuses of 400 and above, so the body is
        // read only below 400; an error answer comes back as an empty string.
        return new String[] {String.valueOf(status), status < 400 ? new String(con.getInputStream().readAllBytes(), "UTF-8") : ""};
    }

    @Test
    public void generatedKeyOpensTheApi() throws Exception {
        // Keys are 32 lowercase hex characters, the same shape as the never-issued key used in
        // callsWithoutAValidKeyOrRouteAreRefused.
        assertTrue(adminKey.matches("[0-9a-f]{32}"));
        String[] answer = TestServer.get("/api/configlets/getRESTConfigletHistory?rows=10000&apiKey=" + adminKey);
        // The body is the assertion message, so a failed status check shows what the server
        // answered.
        assertEquals(answer[1], "200", answer[0]);
        assertTrue(answer[1], answer[1].contains("910001") && answer[1].contains("910002"));
    }

    @Test
    public void operatorSeesOnlyOwnExecutions() throws Exception {
        // The operator's key goes in the header, so a pass also shows that the header is accepted
        // in place of the query parameter.
        String[] answer = getWithHeader("/api/configlets/getRESTConfigletHistory?rows=10000", operatorKey);
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].contains("910001"));
        assertFalse(answer[1], answer[1].contains("910002"));
    }

    @Test
    public void callsWithoutAValidKeyOrRouteAreRefused() throws Exception {
        assertEquals("401", TestServer.getSignedOut("/api/configlets/getRESTConfigletHistory")[0]);
        // This key is well formed but was never issued, so the 401 comes from the key lookup and
        // not from the key's format.
        assertEquals("401", TestServer.getSignedOut("/api/configlets/getRESTConfigletHistory?apiKey=0123456789abcdef0123456789abcdef")[0]);
        // A valid admin key gets past authentication, so an unknown module, an unknown method or a
        // missing method name each end in 404 rather than 401.
        assertEquals("404", TestServer.get("/api/apikey-nomodule/list?apiKey=" + adminKey)[0]);
        assertEquals("404", TestServer.get("/api/configlets/noSuchCall?apiKey=" + adminKey)[0]);
        assertEquals("404", TestServer.get("/api/configlets?apiKey=" + adminKey)[0]);
    }

    @Test
    public void keyIsReplacedAndRemoved() throws Exception {
        UserManagementUtil.createUser("apikey-apikeys", "Apikey-secret!", "Administrator", false, null, null);
        String first = GENERATOR.generateAPIKey("apikey-apikeys", -1L);
        // The generator must throw here; reaching fail() means a second key was issued to a user
        // who already holds one.
        try {
            GENERATOR.generateAPIKey("apikey-apikeys", -1L);
            fail("a second key was issued");
        } catch (Exception expected) {
        }
        String second = GENERATOR.regenerateAPIKey("apikey-apikeys", -1L);
        assertFalse(GENERATOR.isAPIKeyValid(first));
        // The same unknown path gives 401 for a rejected key and 404 for an accepted one, so the
        // status alone shows whether the server still honours a key.
        assertEquals("401", TestServer.get("/api/apikey-nomodule/list?apiKey=" + first)[0]);
        assertEquals("404", TestServer.get("/api/apikey-nomodule/list?apiKey=" + second)[0]);
        GENERATOR.deleteAPIKey("apikey-apikeys");
        assertFalse(GENERATOR.isAPIKeyExists("apikey-apikeys"));
        assertEquals("401", TestServer.get("/api/apikey-nomodule/list?apiKey=" + second)[0]);
    }
}
