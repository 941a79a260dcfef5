// Stand-in for the host product's scheduler registry. The host's schedulers are not part of
// this program, so none is registered.
package com.adventnet.management.scheduler;

import java.util.Vector;

public class Scheduler {
    public static Vector getSchedulerList() {
        return new Vector();
    }

    public static Vector getAllSchedulerNames() {
        return new Vector();
    }
}
