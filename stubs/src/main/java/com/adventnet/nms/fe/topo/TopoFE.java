// Stand-in for the host product's topology front end: its topology module is not part of this
// server, so no session can be had.
package com.adventnet.nms.fe.topo;

import com.adventnet.nms.fe.common.ModuleNotInitializedException;

public class TopoFE {

    public static TopoSessionBean getTopoSession() throws ModuleNotInitializedException {
        throw new ModuleNotInitializedException("The topology module is not initialized");
    }
}
