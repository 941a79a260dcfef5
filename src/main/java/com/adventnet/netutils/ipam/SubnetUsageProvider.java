package com.adventnet.netutils.ipam;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Finds the subnet that the usage of a subnet address is collected under.
 */
public class SubnetUsageProvider {

	/**
	 * The NETID of the subnet whose host range starts right after the given network address
	 * ("192.168.1.0", or "192.168.1.0/24"); "All" for "All", null when no subnet matches.
	 */
	public static String getSubNetId(String subnetAddress) throws Exception {
		if (subnetAddress == null || subnetAddress.equalsIgnoreCase("All")) {
			return "All";
		}
		long network = NetUtilities.getAddrLong(subnetAddress.split("/")[0].trim());
		Criteria criteria = new Criteria(new Column("SubNetwork", "HOSTIPSTART"), network + 1, QueryConstants.EQUAL);
		DataObject dobj = DataAccess.get("SubNetwork", criteria);
		Object netId = dobj.isEmpty() ? null : dobj.getFirstValue("SubNetwork", "NETID");
		return netId == null ? null : netId.toString();
	}
}
