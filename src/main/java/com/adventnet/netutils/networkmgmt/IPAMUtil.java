package com.adventnet.netutils.networkmgmt;

import com.adventnet.netutils.fw.util.NetUtilities;

import java.util.HashMap;

/**
 * Subnet helpers of IP address management.
 */
public class IPAMUtil {

	/** Every contiguous subnet mask with its prefix length: "255.255.255.0" gives 24. */
	public HashMap getCIDRNotation() {
		HashMap cidr = new HashMap();
		for (int prefix = 0; prefix <= 32; prefix++) {
			long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
			cidr.put(NetUtilities.getAddrString(mask), prefix);
		}
		return cidr;
	}
}
