package com.adventnet.ncm.start;

import com.adventnet.db.api.RelationalAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;

/** Starts the program once per test run, on free loopback ports, the way the README's start does. */
public final class TestServer {

    private static boolean started = false;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        System.setProperty("webserver.port", String.valueOf(freePort()));
        System.setProperty("ncm.syslog.port", String.valueOf(freePort()));
        System.setProperty("ncm.sshd.port", String.valueOf(freePort()));
        System.setProperty("tftp.port", String.valueOf(freePort()));
        NCMServer.start();
        started = true;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** GETs a path of the web application; returns the status and the body. */
    public static String[] get(String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + System.getProperty("webserver.port") + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return new String[] {String.valueOf(status), out.toString("UTF-8")};
    }

    /** POSTs a body (a form or JSON) to a path of the web application; returns the status and the body. */
    public static String[] post(String path, String contentType, String body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + System.getProperty("webserver.port") + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);
        con.getOutputStream().write(body.getBytes("UTF-8"));
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        return new String[] {String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), "UTF-8")};
    }

    /** Runs one statement of test data with its values as parameters. */
    public static void sql(String sql, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** Signs in as admin through the form login; the requests of this JVM then carry the session until signOut. */
    public static void signIn() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        get("/NCMContainer.cc");
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("webserver.port") + "/j_security_check").openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write("j_username=admin&j_password=admin".getBytes("UTF-8"));
        // the redirect to the home page gives the signed-in session
        if (con.getResponseCode() != 200) {
            throw new IllegalStateException("admin did not sign in");
        }
    }

    public static void signOut() {
        CookieHandler.setDefault(null);
    }

    /** A managed device with the rows the device lists read (interface, type, vendor, state). */
    public static void device(long id, String name) throws Exception {
        sql("INSERT INTO Resources (resourceid, resourcename, displaytype, simulated) VALUES (?, ?, 'Router', false)", id, name);
        sql("INSERT INTO NCMVendor (vendorid, vendorname) VALUES (?, ?)", id, name + "-vendor");
        sql("INSERT INTO NCMDeviceTemplate (devicetemplateid, templatename) VALUES (?, ?)", id, name + "-type");
        sql("INSERT INTO NCMVendorDevice (devicetemplateid, vendorid) VALUES (?, ?)", id, id);
        sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) VALUES (?, ?)", id, id);
        sql("INSERT INTO NCMResourceStateHolder (resourceid, status) VALUES (?, 'READY')", id);
        sql("INSERT INTO NCMResource (resourceid) VALUES (?)", id);
        sql("INSERT INTO NEComponent (networkelementid, resourceid) VALUES (?, ?)", id, id);
        sql("INSERT INTO NEInterface (resourceid, neinterfaceaddressid, isprimary) VALUES (?, ?, true)", id, id);
        sql("INSERT INTO IPv4Address (addressid, address) VALUES (?, '127.0.0.1')", id);
    }
}
