// Stand-in for the host product's generic back-end server, started when a standby takes over. The
// host's back-end servers are not rebuilt: creating one does nothing.
package com.adventnet.nms.startnms;

public class GenericServerBE {
}
