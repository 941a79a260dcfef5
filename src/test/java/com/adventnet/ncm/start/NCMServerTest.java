/*
 * Starts the whole program once through TestServer, then checks that the named services are
 * registered, and that the web application answers with and without a sign-in. A last test checks
 * that a syslog configuration message reaches the change handler's map. The sign-in test uses its
 * own cookie jar with the get and post helpers; the others use TestServer's signed-in admin.
 */
package com.adventnet.ncm.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.ncm.devicemgmt.syslog.service.SyslogMessageHandler;

import java.net.CookieManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: services, web application and the syslog change tracking, as one program. */
public class NCMServerTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void servicesAndWebApplicationAnswer() throws Exception {
        assertNotNull(ServiceUtil.lookup("SysLogMonitoringService"));
        assertNotNull(ServiceUtil.lookup("NCMSSHDService"));
        // The status comes first in the returned array and the body second; the body is the
        // failure message.
        String[] view = TestServer.get("/NCMOperationAuditView.cc");
        assertEquals(view[1], "200", view[0]);
        assertEquals("404", TestServer.get("/NoSuchView.cc")[0]);
    }

    @Test
    public void homePageAfterSignIn() throws Exception {
        // A new jar starts signed out, so the first request shows the login form.
        CookieManager cookies = new CookieManager();
        assertTrue(get(cookies, "/NCMContainer.cc")[1].contains("j_security_check"));
        // A wrong password answers 200 with the form again, and the next request is still not
        // signed in.
        assertEquals("200", post(cookies, "j_username=admin&j_password=wrong")[0]);
        assertTrue(get(cookies, "/NCMContainer.cc")[1].contains("j_security_check"));
        // The right password answers 302, a redirect, and the jar now holds the session cookies.
        assertEquals("302", post(cookies, "j_username=admin&j_password=admin")[0]);
        String[] home = get(cookies, "/NCMContainer.cc?SkipNV2Filter=true");
        assertEquals(home[1], "200", home[0]);
        // no licence is installed: the home page tells that the trial has ended
        assertTrue(home[1].contains("The trial edition has expired."));
    }

    @Test
    public void homePageErrorIsNoNTLMFailure() throws Exception {
        // the device link of the home page with an address of no device fails in the page itself
        String[] home = TestServer.get("/NCMContainer.cc?isDeviceDetails=true&IPADDRESS=192.0.2.77");
        assertFalse(home[1], home[1].contains("NTLM Failed"));
    }

    private static String[] get(CookieManager cookies, String path) throws Exception {
        // No content type and no body; request follows redirects for GET.
        return TestServer.request(cookies, "GET", path, null, null);
    }

    private static String[] post(CookieManager cookies, String form) throws Exception {
        // Every post here goes to the form-login endpoint as a URL-encoded form.
        return TestServer.request(cookies, "POST", "/j_security_check", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void syslogChangeMessageReachesTheHandler() throws Exception {
        long resourceId = 900001L;
        TestServer.sql("INSERT INTO IPResources (resourceid, ipaddress) VALUES (?, ?)", resourceId, "127.0.0.1");
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename) VALUES (?, 'server-syslog-dev')", resourceId);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationstatus) VALUES (?, ?)", resourceId, "INPROGRESS");
        // The message follows the configuration-change format and names the user who made the
        // change.
        byte[] msg = "<189>12: %SYS-5-CONFIG_I: Configured from console by alice on vty0 (192.0.2.5)".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The port is the one TestServer.start set in ncm.syslog.port before the server
            // started.
            socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"),
                    Integer.parseInt(System.getProperty("ncm.syslog.port"))));
        }
        HashMap changedBy = null;
        // The handler works asynchronously, so its map is polled for the resource id for up to
        // about 10 seconds.
        for (int i = 0; i < 100 && changedBy == null; i++) {
            Thread.sleep(100);
            changedBy = (HashMap) SyslogMessageHandler.CHANGEDBYHASH.get(resourceId);
        }
        assertNotNull("no change reached the handler", changedBy);
        // Reads the first entry's value of the inner map, a list that holds the user named in the
        // message.
        assertTrue(((ArrayList) changedBy.values().iterator().next()).contains("alice"));
    }
}
