package com.adventnet.netutils.api.ipam;

import java.util.HashMap;

/**
 * Names shared by the IPAM API: the keys of API responses and the ISC DHCP server files that are
 * copied (remote path to local file name).
 */
public class IPAMAPIConstants {

	public static final HashMap<String, String> DB_TO_API_MAPPING = new HashMap<String, String>();
	public static final HashMap<String, String> ISC_DHCP_CONF_REMOTE_LOCAL_PATH = new HashMap<String, String>();
	public static final HashMap<String, String> ISC_DHCP_LEASE_REMOTE_LOCAL_PATH = new HashMap<String, String>();
	static {
		DB_TO_API_MAPPING.put("WidgetData", "widgetData");
		DB_TO_API_MAPPING.put("WidgetAdditionalData", "widgetAdditionalData");
		ISC_DHCP_CONF_REMOTE_LOCAL_PATH.put("/etc/dhcp/dhcpd.conf", "dhcpd.conf");
		ISC_DHCP_LEASE_REMOTE_LOCAL_PATH.put("/var/lib/dhcp/dhcpd.leases", "dhcpd.leases");
	}
}
