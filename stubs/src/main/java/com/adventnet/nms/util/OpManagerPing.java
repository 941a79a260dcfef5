// Stand-in for the host product's ping: asks java.net whether the host answers within 3 seconds.
package com.adventnet.nms.util;

import java.net.InetAddress;

public class OpManagerPing {

    public static boolean ping(String host) {
        try {
            return InetAddress.getByName(host).isReachable(3000);
        } catch (Exception e) {
            return false;
        }
    }
}
