package com.adventnet.netutils.cli;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * What the router readers share: MAC address forms and merging a router's ARP entries into the
 * address table read over SNMP.
 */
public class CommonRouterDevices {

	/** A MAC in any grouping ("0011.2233.4455", "00-11-22-33-44-55") as "00:11:22:33:44:55". */
	public static String getMacAddress(String mac) {
		String hex = mac.trim().replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
		if (hex.length() != 12) {
			return mac.trim();
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			if (i > 0) {
				result.append(':');
			}
			result.append(hex, i, i + 2);
		}
		return result.toString();
	}

	/**
	 * A DHCP client identifier ("0100.1122.3344.55": hardware type 01, Ethernet, then the
	 * address) as the MAC in dotted form, "0011.2233.4455"; any other identifier stays as it is.
	 */
	public static String getHardwareToMacAddress(String clientId) {
		String hex = clientId.trim().replace(".", "");
		if (hex.length() == 14 && hex.startsWith("01")) {
			hex = hex.substring(2);
		}
		if (hex.length() != 12) {
			return clientId.trim();
		}
		return hex.substring(0, 4) + "." + hex.substring(4, 8) + "." + hex.substring(8);
	}

	/** Adds each MAC to IP entry of the router's ARP table to the address table, IP to MAC. */
	public void updateArpInfo(Hashtable newArpTable, Hashtable hashSnmp) {
		Iterator entries = newArpTable.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			hashSnmp.put(entry.getValue(), entry.getKey());
		}
	}
}
