package com.adventnet.netutils.fw.util;

import java.util.LinkedList;

/**
 * The routers whose ARP tables the router task reads; "All" at the front stands for every router.
 */
public class RouterTask {

	public static LinkedList routerIDList = new LinkedList();
}
