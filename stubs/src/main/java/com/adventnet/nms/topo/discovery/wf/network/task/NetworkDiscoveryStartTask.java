// Stand-in for the host product's network discovery task. Network discovery is the host's work;
// creating the task starts nothing.
package com.adventnet.nms.topo.discovery.wf.network.task;

public class NetworkDiscoveryStartTask {
}
