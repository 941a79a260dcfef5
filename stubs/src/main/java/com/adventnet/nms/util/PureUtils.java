// Stand-in for the host product's PureUtils: the server's root directory.
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir = System.getProperty("server.home", "..");
}
