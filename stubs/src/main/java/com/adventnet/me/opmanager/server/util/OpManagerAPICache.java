// Stand-in for the host product's per-user API cache entry.
package com.adventnet.me.opmanager.server.util;

public class OpManagerAPICache {
}
