// Stand-in for the host product's failover manager, which takes over from a primary server on
// another machine. Commanding another server is not rebuilt: this installation has no failover
// peer, so a takeover is refused.
package com.adventnet.nms.admin;

import java.util.logging.Logger;

public class BEFailOverManager {

    private static final BEFailOverManager INSTANCE = new BEFailOverManager();

    public static BEFailOverManager getInstance() {
        return INSTANCE;
    }

    public boolean doFailOver(BEServerData primary) {
        Logger.getLogger(BEFailOverManager.class.getName()).warning("No failover peer: takeover from " + primary.getHostAddress() + " refused");
        return false;
    }

    public void makePrimary(BEServerData data) {
        throw new IllegalStateException("No failover peer");
    }
}
