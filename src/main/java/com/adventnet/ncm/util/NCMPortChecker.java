package com.adventnet.ncm.util;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * The protocol and port that clients reach the web server on (CLIENT_PROTOCOL, CLIENT_PORT, from the
 * webserver.port setting), and whether a local port is free.
 */
public class NCMPortChecker {

    private static NCMPortChecker instance = null;
    private static HashMap clientDetails = null;

    public static synchronized NCMPortChecker getInstance() {
        if (instance == null) {
            instance = new NCMPortChecker();
            parseAndGetClientPortDetails();
        }
        return instance;
    }

    public static synchronized HashMap parseAndGetClientPortDetails() {
        HashMap map = new HashMap();
        map.put("CLIENT_PROTOCOL", "http");
        map.put("CLIENT_PORT", System.getProperty("webserver.port", "8060"));
        clientDetails = map;
        return map;
    }

    public static synchronized Map getClientDetailsMap() {
        return clientDetails == null ? parseAndGetClientPortDetails() : clientDetails;
    }

    /** Whether nothing listens on the port of this machine. */
    public static boolean isShutDownPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
