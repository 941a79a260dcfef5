// Stand-in for the host product's VMware monitor stream handler: its shutdown flag.
package com.calvodex.opmanager.vservers.poll.vmware;

public class VIMonitorURLStreamHandler {

    public static volatile boolean shutdown = true;
}
