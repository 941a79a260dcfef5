// Stand-in for the host product's VMware polling server. Polling virtual servers is the host's
// work and is not rebuilt: initializing it does nothing.
package com.calvodex.opmanager.vservers.poll.vmware;

public class VMWareRequestServer {

    public static void initialize() {
    }
}
