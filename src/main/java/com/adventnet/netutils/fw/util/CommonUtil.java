package com.adventnet.netutils.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Checks of addresses, the default administrator and the system details of a host.
 */
public class CommonUtil {

	private static final Pattern MAC = Pattern.compile("([0-9a-f]{2}[:-]){5}[0-9a-f]{2}|([0-9a-f]{4}\\.){2}[0-9a-f]{4}");

	/** Whether the text is a dotted IPv4 address. */
	public static boolean validateIP(String address) {
		return address != null && address.matches("\\d{1,3}(\\.\\d{1,3}){3}") && NetUtilities.getAddrArray(address) != null;
	}

	/** Whether the (lower-case) text is a MAC address, colon, dash or dotted. */
	public static boolean isMAC(String mac) {
		return mac != null && MAC.matcher(mac).matches();
	}

	/** The login name of the first user the product created (the lowest login id). */
	public static String getDefaultAdminUser() throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
		query.addSelectColumn(new Column("AaaLogin", "*"));
		query.addSortColumn(new SortColumn(new Column("AaaLogin", "LOGIN_ID"), true));
		DataObject dobj = DataAccess.get(query);
		return dobj.isEmpty() ? null : (String) dobj.getFirstValue("AaaLogin", "NAME");
	}

	/** The "ip" and "dns" name of a host; null when the address is not known. */
	public Hashtable getSNMPSystemDetails(String ipAddress) {
		String ip = NetUtilities.getIP(ipAddress);
		if (ip == null) {
			return null;
		}
		Hashtable details = new Hashtable();
		details.put("ip", ip);
		String dns = NetUtilities.getDNSName(ip);
		details.put("dns", dns == null ? ip : dns);
		return details;
	}
}
