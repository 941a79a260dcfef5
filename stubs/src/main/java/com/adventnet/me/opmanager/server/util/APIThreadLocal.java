// Stand-in for the host product's per-request thread-local properties.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class APIThreadLocal {

    private static final ThreadLocal<Properties> PROPS = new ThreadLocal<>();

    public static void set(Properties props) {
        PROPS.set(props);
    }

    public static void remove() {
        PROPS.remove();
    }
}
