// Stand-in for the host product's notification back end, started when a standby takes over. The
// host's back-end servers are not rebuilt: creating one does nothing.
package com.adventnet.nms.commonbe;

public class NotificationBEServer {
}
