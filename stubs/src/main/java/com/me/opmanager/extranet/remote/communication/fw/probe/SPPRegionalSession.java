// Stand-in for the host product's probe-to-central session: keeps its shutdown flag.
package com.me.opmanager.extranet.remote.communication.fw.probe;

public class SPPRegionalSession {

    private static volatile boolean shutdown;

    public static void setShutdownFlag(boolean flag) {
        shutdown = flag;
    }
}
