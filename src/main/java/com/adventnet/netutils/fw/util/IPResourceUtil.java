package com.adventnet.netutils.fw.util;

import com.adventnet.persistence.Row;

/**
 * IPResources helpers. STATUS 1 is an address in use: one that answered (UP) and one seen used
 * by a host or a logged-on user (USED) both count as used in the IPAM summary.
 */
public class IPResourceUtil {

	public static final Integer UP = 1;
	public static final Integer USED = 1;

	/** Sets ADDRINLONG from the row's IPADDRESS. */
	public static void fillAddrInLong(Row ipRow) {
		ipRow.set("ADDRINLONG", NetUtilities.getAddrLong((String) ipRow.get("IPADDRESS")));
	}
}
