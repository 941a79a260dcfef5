package com.adventnet.netutils.fw.util;

import com.adventnet.netutils.fw.threadpool.ThreadPool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Future;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Reads groups of SNMP tables of a host over SNMP4J. A group names its tables and the columns of
 * each; the "SubnetList" group is the routing table (ipRouteTable: destination, type, mask).
 */
public class SnmpUtilities {

	private static final Map<String, Map<String, String[]>> GROUPS = new HashMap<String, Map<String, String[]>>();
	static {
		Map<String, String[]> subnetList = new LinkedHashMap<String, String[]>();
		subnetList.put("ipRouteTable", new String[]{"1.3.6.1.2.1.4.21.1.1", "1.3.6.1.2.1.4.21.1.8", "1.3.6.1.2.1.4.21.1.11"});
		GROUPS.put("SubnetList", subnetList);
	}

	/**
	 * Each table of the group becomes a Vector of rows, one per instance, each row a Vector of the
	 * column values as text in the order of the group's columns. The columns are walked on the
	 * pool when one is given. Version 0 is SNMP v1, any other v2c.
	 */
	public Hashtable getGroupSnmpData(String host, String community, int port, int retries, int timeout, String groupName, ThreadPool threadPool,
			String profile, boolean unused, boolean fillEmpty, Hashtable credentials, int version) {
		Hashtable result = new Hashtable();
		for (Map.Entry<String, String[]> table : GROUPS.get(groupName).entrySet()) {
			String[] columns = table.getValue();
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			try {
				if (threadPool != null) {
					List<Future<Map<String, String>>> walks = new ArrayList<Future<Map<String, String>>>();
					for (String column : columns) {
						walks.add(threadPool.submit(() -> walk(host, port, community, version, retries, timeout, column)));
					}
					for (Future<Map<String, String>> walk : walks) {
						data.add(walk.get());
					}
				} else {
					for (String column : columns) {
						data.add(walk(host, port, community, version, retries, timeout, column));
					}
				}
			} catch (Exception e) {
				data.clear();
			}
			Vector rows = new Vector();
			if (!data.isEmpty()) {
				for (String index : data.get(0).keySet()) {
					Vector row = new Vector();
					for (Map<String, String> column : data) {
						row.add(column.get(index));
					}
					rows.add(row);
				}
			}
			result.put(table.getKey(), rows);
		}
		return result;
	}

	/** The values of one column by instance index, in the order of the walk. */
	private static Map<String, String> walk(String host, int port, String community, int version, int retries, int timeout, String column) throws Exception {
		Map<String, String> values = new TreeMap<String, String>((a, b) -> new OID(a).compareTo(new OID(b)));
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			snmp.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(InetAddress.getByName(host), port), new OctetString(community));
			target.setVersion(version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c);
			target.setRetries(retries);
			target.setTimeout(timeout * 1000L);
			OID root = new OID(column);
			for (TreeEvent event : new TreeUtils(snmp, new DefaultPDUFactory(PDU.GETNEXT)).getSubtree(target, root)) {
				if (event == null || event.getVariableBindings() == null) {
					continue;
				}
				for (VariableBinding vb : event.getVariableBindings()) {
					values.put(vb.getOid().toString().substring(root.toString().length() + 1), vb.getVariable().toString());
				}
			}
		} finally {
			snmp.close();
		}
		return values;
	}
}
