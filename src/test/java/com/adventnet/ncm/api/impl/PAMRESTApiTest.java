/*
 * Checks the /api/pam endpoints of a running TestServer, using the admin's API key. configure must
 * store one PAMSettings row and report a passing connection test. getSettings must echo the stored
 * port and app server name but not the auth token. test must report failure for a port taken from
 * TestServer.freePort(). The key is read once in start, so start must run before any test.
 */
package com.adventnet.ncm.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.api.APIUtil;
import com.adventnet.ncm.start.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

/** The password manager (PAM) settings of /api/pam: kept in the database, and a connection test that connects. */
public class PAMRESTApiTest {

    private static String key;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // The admin's key is read from its APIKey row after the server starts, and every request
        // appends it as apiKey.
        key = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
    }

    @Test
    public void configuredSettingsAreStoredAndTheirServerConnects() throws Exception {
        String port = System.getProperty("webserver.port");
        // The PAM server is pointed at this test server's own web port, so the connection test has
        // a listener to reach and can pass.
        String[] answer = TestServer.post("/api/pam/configure?apiKey=" + key,
                "protocol=https&service_name=PMP&server_name=127.0.0.1&server_port=" + port + "&enabled=true&auth_token=pam-token&app_server_name=pam-app");
        assertTrue(answer[1], answer[1].contains("\"test_connection\":true"));
        assertEquals(1, TestServer.count("SELECT count(*) FROM PAMSettings WHERE server_name = '127.0.0.1' AND server_port = ? AND service_name = 'PMP'",
                Integer.valueOf(port)));
        String settings = TestServer.get("/api/pam/getSettings?apiKey=" + key)[1];
        // The token sent as auth_token must not come back in the settings answer, while the port
        // and the app server name must.
        assertTrue(settings, settings.contains("\"server_port\":" + port) && settings.contains("\"app_server_name\":\"pam-app\"") && !settings.contains("pam-token"));
    }

    @Test
    public void connectionTestOfAClosedPortFails() throws Exception {
        String[] answer = TestServer.post("/api/pam/test?apiKey=" + key, "service_name=PMP&server_name=127.0.0.1&auth_token=x&server_port=" + TestServer.freePort());
        assertTrue(answer[1], answer[1].contains("\"isSuccess\":false"));
    }
}
