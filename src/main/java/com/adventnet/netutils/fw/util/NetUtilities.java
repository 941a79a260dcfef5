package com.adventnet.netutils.fw.util;

import java.net.InetAddress;

/**
 * IPv4 address arithmetic and name lookups.
 */
public class NetUtilities {

	/** The four octets of a dotted address; null when it is not one. */
	public static int[] getAddrArray(String address) {
		if (address == null) {
			return null;
		}
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) {
			return null;
		}
		int[] octets = new int[4];
		try {
			for (int i = 0; i < 4; i++) {
				octets[i] = Integer.parseInt(parts[i]);
				if (octets[i] < 0 || octets[i] > 255) {
					return null;
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return octets;
	}

	/** The address as a number, "10.0.0.1" giving 167772161; 0 when it is not an address. */
	public static long getAddrLong(String address) {
		int[] octets = getAddrArray(address);
		if (octets == null) {
			return 0;
		}
		return ((long) octets[0] << 24) | (octets[1] << 16) | (octets[2] << 8) | octets[3];
	}

	public static String getAddrString(long address) {
		return ((address >> 24) & 255) + "." + ((address >> 16) & 255) + "." + ((address >> 8) & 255) + "." + (address & 255);
	}

	/** The address of a host name or address; null when it does not resolve. */
	public static String getIP(String nameOrIP) {
		try {
			return InetAddress.getByName(nameOrIP.trim()).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/** The name of an address; null when it has none. */
	public static String getDNSName(String ipAddress) {
		try {
			String name = InetAddress.getByName(ipAddress).getCanonicalHostName();
			return name.equals(ipAddress) ? null : name;
		} catch (Exception e) {
			return null;
		}
	}

	/** "192.168.1.77" and "255.255.255.0" give "192.168.1.0/24". */
	public static String getSubnetAddresscidr(String address, String mask) {
		long maskLong = getAddrLong(mask);
		return getAddrString(getAddrLong(address) & maskLong) + "/" + Long.bitCount(maskLong);
	}

	/**
	 * The first and last host address of a subnet "a.b.c.d/n": "192.168.1.0/24" gives 192.168.1.1
	 * and 192.168.1.254. A /31 or /32 has no network or broadcast address to leave out.
	 */
	public static String[] getStartandEndIP(String cidr) {
		String[] parts = cidr.trim().split("/");
		int prefix = Integer.parseInt(parts[1].trim());
		long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		long network = getAddrLong(parts[0]) & mask;
		long broadcast = network | (~mask & 0xFFFFFFFFL);
		if (prefix < 31) {
			network++;
			broadcast--;
		}
		return new String[]{getAddrString(network), getAddrString(broadcast)};
	}
}
