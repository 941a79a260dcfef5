// Stand-in for the host product's VMware session handler: its shutdown flag.
package com.calvodex.opmanager.vservers.poll.vmware;

public class VMWareSessionHandler {

    public static volatile boolean shutdown = true;
}
