package com.adventnet.ncm.start;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts the program once per test run, on free loopback ports, the way the README's start does. */
public final class TestServer {

    private static boolean started = false;

    /** The cookies of admin's sign-in, made on the first request. */
    private static CookieManager admin;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        System.setProperty("webserver.port", String.valueOf(freePort()));
        System.setProperty("webserver.https.port", String.valueOf(freePort()));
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

    /** GETs a path of the web application signed in as admin; returns the status and the body. */
    public static String[] get(String path) throws Exception {
        return request(admin(), "GET", path, null, null);
    }

    /** GETs a path without a sign-in. */
    public static String[] getSignedOut(String path) throws Exception {
        return request(new CookieManager(), "GET", path, null, null);
    }

    /** The cookies of a user's sign-in through the form login. */
    public static CookieManager signIn(String user, String password) throws Exception {
        CookieManager jar = new CookieManager();
        request(jar, "GET", "/NCMOperationAuditView.cc", null, null);
        String[] signIn = request(jar, "POST", "/j_security_check", "application/x-www-form-urlencoded", ("j_username=" + user + "&j_password=" + password).getBytes(StandardCharsets.UTF_8));
        request(jar, "GET", new URL(signIn[2]).getFile(), null, null);
        return jar;
    }

    /** A connection to a path that carries admin's sign-in, for answers read as bytes. */
    public static HttpURLConnection open(String path) throws Exception {
        return connect(admin(), "GET", path);
    }

    /** POSTs a body of the content type signed in as admin; returns the status, the body and the Location header. */
    public static String[] post(String path, String contentType, byte[] body) throws Exception {
        return request(admin(), "POST", path, contentType, body);
    }

    /** POSTs a body (a form or JSON) signed in as admin. */
    public static String[] post(String path, String contentType, String body) throws Exception {
        return post(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs a form (name=value&...) signed in as admin. */
    public static String[] post(String path, String form) throws Exception {
        return post(path, "application/x-www-form-urlencoded", form);
    }

    /** A multipart body with one file and text fields (name, value, ...); its content type is {@link #MULTIPART}. */
    public static byte[] multipart(String fileField, String fileName, String content, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        sb.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--b0undary--\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static final String MULTIPART = "multipart/form-data; boundary=b0undary";

    private static synchronized CookieManager admin() throws Exception {
        if (admin == null) {
            admin = signIn("admin", "admin");
        }
        return admin;
    }

    /**
     * Sends a request with the cookies of the jar (a new jar: not signed in); a GET follows redirects.
     * Gives the status, the body and the Location header.
     */
    public static String[] request(CookieManager jar, String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection con = connect(jar, method, path);
        URL url = con.getURL();
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            con.getOutputStream().write(body);
        }
        int status = con.getResponseCode();
        jar.put(url.toURI(), con.getHeaderFields());
        String location = con.getHeaderField("Location");
        if (method.equals("GET") && location != null && status / 100 == 3) {
            return request(jar, "GET", new URL(url, location).getFile(), null, null);
        }
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return new String[] {String.valueOf(status), out.toString("UTF-8"), location};
    }

    private static HttpURLConnection connect(CookieManager jar, String method, String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + System.getProperty("webserver.port") + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(method);
        for (Map.Entry<String, List<String>> header : jar.get(url.toURI(), Collections.<String, List<String>>emptyMap()).entrySet()) {
            for (String value : header.getValue()) {
                con.addRequestProperty(header.getKey(), value);
            }
        }
        return con;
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

    /** A managed device of the shipped type Cisco IOS with the rows the device lists read (interface, state) and the operation state its addition gives. */
    public static void device(long id, String name) throws Exception {
        sql("INSERT INTO Resources (resourceid, resourcename, displaytype, simulated) VALUES (?, ?, 'CiscoIOS', false)", id, name);
        sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) SELECT ?, devicetemplateid FROM NCMDeviceTemplate WHERE displayname = 'Cisco IOS'", id);
        sql("INSERT INTO NCMResourceStateHolder (resourceid, status) VALUES (?, 'READY')", id);
        sql("INSERT INTO NCMOperationStateHolder (resourceid) VALUES (?)", id);
        sql("INSERT INTO NCMResource (resourceid) VALUES (?)", id);
        sql("INSERT INTO NEComponent (networkelementid, resourceid) VALUES (?, ?)", id, id);
        sql("INSERT INTO NEInterface (resourceid, neinterfaceaddressid, isprimary) VALUES (?, ?, true)", id, id);
        sql("INSERT INTO IPv4Address (addressid, address) VALUES (?, '127.0.0.1')", id);
    }

    /** The device selection of the schedule form with one device chosen. */
    public static HashMap selectedDevice(long id) {
        SelectQuery devices = new SelectQueryImpl(new Table("Resources"));
        devices.addSelectColumn(new Column("Resources", "*"));
        devices.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
        HashMap selection = new HashMap();
        selection.put("IsDeviceGroupSelected", Boolean.FALSE);
        selection.put("IsFileOptionSelected", Boolean.FALSE);
        selection.put("SELECTQUERY", devices);
        return selection;
    }

    /** The schedule form's timing of a schedule run once, a moment from now. */
    public static HashMap onceSoon() {
        HashMap prop = new HashMap();
        prop.put("SCHEDULE_TYPE", "Once Only");
        prop.put("START_DATE", System.currentTimeMillis() + 1500);
        return prop;
    }

    /** The first column of the first row of a query. */
    public static long count(String sql, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
