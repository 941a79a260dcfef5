// Stand-in for the host product's standby shutdown hook: the hook a standby server registers.
package com.adventnet.nms.admin;

public class StandbyShutDownHook extends Thread {

    private static final StandbyShutDownHook INSTANCE = new StandbyShutDownHook();

    public static StandbyShutDownHook getInstance() {
        return INSTANCE;
    }
}
