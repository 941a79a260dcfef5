// Stand-in for the host product's NmsUtil: the product flags of a standalone configuration
// manager installation, messages from the main code's bundle, and a few host helpers.
package com.adventnet.nms.util;

import com.adventnet.i18n.I18N;
import com.adventnet.nms.topodb.TopoAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Locale;
import java.util.Properties;

public class NmsUtil {

    // This server runs as the configuration manager on its own, not inside another product.
    public static boolean isNCM = true;
    public static boolean isFWA = false;
    public static boolean isOPM = false;
    public static boolean isOPMPLUS = false;
    public static boolean isOpUtils = false;
    public static boolean isNetFlow = false;
    public static boolean isNetFlowDE = false;
    public static boolean isMSPCentral = false;
    public static boolean isMSPProbe = false;

    // Set by the start once the web application and services are up.
    public static boolean webNMSModulesStarted = false;

    public static String AIM_ROOT = System.getProperty("server.home", "..");
    public static String language = Locale.getDefault().getLanguage();
    public static String country = Locale.getDefault().getCountry();

    // 0: standalone, 1: central server, 2: probe.
    private static int serverRole = 0;
    private static boolean freshStart = false;

    public static String GetString(String key) {
        try {
            return I18N.getMsg(key);
        } catch (Exception e) {
            return key;
        }
    }

    public static int getServerRole() {
        return serverRole;
    }

    public static boolean isFreshStart() {
        return freshStart;
    }

    public static String getProtocolName() {
        return System.getProperty("webserver.protocol", "http");
    }

    /** The host's APIs by name: only the topology database API is looked up. */
    public static Object getAPI(String name) {
        return "TopoAPI".equals(name) ? new TopoAPI() : null;
    }

    public static boolean isResourceLocalHost(String nameOrIP) {
        try {
            InetAddress address = InetAddress.getByName(nameOrIP);
            return address.isAnyLocalAddress() || address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads conf/interfaces.conf under the server home; empty when there is none. */
    public static Properties loadInterfacesList() {
        Properties props = new Properties();
        File file = new File(AIM_ROOT, "conf" + File.separator + "interfaces.conf");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return props;
    }
}
