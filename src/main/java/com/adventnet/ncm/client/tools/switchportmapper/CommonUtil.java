package com.adventnet.ncm.client.tools.switchportmapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers shared by the switch port mapper retrievers.
 */
public class CommonUtil {

    private static ExecutorService commonThreadPool;

    /** The pool on which the column fetches of one group run side by side. */
    public static synchronized ExecutorService getCommonThreadPool() {
        if (commonThreadPool == null) {
            commonThreadPool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "SPM-SNMP");
                t.setDaemon(true);
                return t;
            });
        }
        return commonThreadPool;
    }

    /** Upper-case, colon separated, every byte two hex digits: "0:1a:2b" becomes "00:1A:2B". */
    public static String formatMAC(String mac) {
        if (mac == null) {
            return null;
        }
        String[] parts = mac.trim().split("[:\\-\\s]");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(p.length() == 1 ? "0" + p : p);
        }
        return sb.toString().toUpperCase();
    }

    /** Six hex bytes separated by colons, and not all zero. */
    public static boolean isMAC(String mac) {
        return mac != null && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}") && !mac.matches("(00:){5}00");
    }
}
