package com.adventnet.ncm.start;

import com.adventnet.db.api.RelationalAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
}
