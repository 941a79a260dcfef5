// Stand-in for the host product's topology front end: hands out the session over this server's
// device rows.
package com.adventnet.nms.fe.topo;

import com.adventnet.nms.fe.common.ModuleNotInitializedException;

public class TopoFE {

    public static TopoSessionBean getTopoSession() throws ModuleNotInitializedException {
        return new TopoSessionBean();
    }
}
