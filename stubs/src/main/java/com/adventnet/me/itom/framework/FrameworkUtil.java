// Stand-in for the host product's framework identity: the product is the configuration manager
// (id 4), and its context is this server's role (0 standalone, 1 central, 2 probe).
package com.adventnet.me.itom.framework;

import com.adventnet.nms.util.NmsUtil;

public class FrameworkUtil {

    public static int getProductId() {
        return 4;
    }

    public static int getProductContext() {
        return NmsUtil.getServerRole();
    }
}
