/*
 * Builds the JSON data of the IPAM dashboard widgets. Each public method reads the IPAMSummary,
 * Inventory or SubNetwork table through DataAccess, optionally narrowed to one NETID. It sums
 * counts or builds one usage entry per subnet, then wraps the result under the widget data key.
 * The top ten and heat map methods share getSubnetUsage, which joins each subnet to its
 * IPAMSummary row.
 */
package com.adventnet.netutils.api.ipam;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.netutils.fw.util.IPAMSummaryUpdator;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of the IPAM dashboard widgets, from the IPAMSummary, Inventory and SubNetwork tables.
 * A subnet's usage is its USED addresses as a percentage of its TOTAL.
 */
public class IPAMAPIWidgetUtil {

	/**
	 * Response key names are read from the shared mapping once, when the class loads.
	 */
	private static final String DATA = IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData");
	private static final String ADDITIONAL = IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetAdditionalData");

	/** Widget 1: the ten subnets with the highest usage, highest first. */
	public JSONObject getTopTenSummaryDatav2(String widgetId) throws Exception {
		List<Map<String, Object>> subnets = getSubnetUsage(null);
		// Sorts by usage, highest first, by comparing b to a; subnets with equal usage keep their
		// table order because List.sort is stable.
		subnets.sort((a, b) -> Float.compare((Float) b.get("usage"), (Float) a.get("usage")));
		JSONObject result = new JSONObject();
		// With fewer than ten subnets all are returned; with none the array is empty.
		result.put(DATA, new JSONArray(subnets.subList(0, Math.min(10, subnets.size()))));
		return result;
	}

	/** Widgets 2 (DNS status), 5 (NIC type), 7 (AD status) and 6 (device type), for one subnet or all. */
	public JSONObject getGraphDataForDashboard(String widgetId, String groupId, String subnetId) throws Exception {
		// A subnetId that is not a number makes Long.valueOf throw NumberFormatException.
		Criteria summaryCri = subnetId == null ? null : new Criteria(new Column("IPAMSummary", "NETID"), Long.valueOf(subnetId), QueryConstants.EQUAL);
		Criteria inventoryCri = subnetId == null ? null : new Criteria(new Column("Inventory", "NETID"), Long.valueOf(subnetId), QueryConstants.EQUAL);
		Map<String, Integer> data = new LinkedHashMap<String, Integer>();
		// Widgets 5 and 6 count Inventory rows; every other widget id, including unknown ones,
		// sums IPAMSummary columns.
		if ("5".equals(widgetId) || "6".equals(widgetId)) {
			Iterator rows = DataAccess.get("Inventory", inventoryCri).getRows("Inventory");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Number count = (Number) row.get("COUNT");
				// A null type becomes the key "null", and a null COUNT adds 0.
				data.merge(String.valueOf(row.get("5".equals(widgetId) ? "BASE_TYPE" : "TYPE")), count == null ? 0 : count.intValue(), Integer::sum);
			}
		} else {
			// Only widget 2 reads the DNS_ columns; 7 and any other id read PART_.
			String prefix = "2".equals(widgetId) ? "DNS_" : "PART_";
			Iterator rows = DataAccess.get("IPAMSummary", summaryCri).getRows("IPAMSummary");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				for (Object column : row.getColumns()) {
					Object value = row.get((String) column);
					// Only values whose text is all digits are summed, so "12" counts but a
					// negative value or "3.5" is skipped.
					if (((String) column).toUpperCase().startsWith(prefix) && value != null && String.valueOf(value).matches("\\d+")) {
						data.merge(((String) column).toUpperCase(), Integer.parseInt(String.valueOf(value)), Integer::sum);
					}
				}
			}
		}
		JSONObject result = new JSONObject();
		// With no matching data the object is empty and has no data key.
		if (!data.isEmpty()) {
			result.put(DATA, data);
		}
		return result;
	}

	/**
	 * The heat map: every subnet (or the one given) with its usage, limited to those at or above
	 * the severity's usage when a number is given; the additional data counts the subnets shown.
	 */
	public JSONObject getIPAMSubnetUsageMapv2(String subnetId, String severity) throws Exception {
		List<Map<String, Object>> subnets = getSubnetUsage(subnetId);
		// A severity such as "75" or "75.5" filters the list; any other text or null leaves every
		// subnet.
		if (severity != null && severity.matches("\\d+(\\.\\d+)?")) {
			float min = Float.parseFloat(severity);
			// Only subnets strictly below the threshold are removed, so a usage of exactly 75
			// stays for severity "75".
			subnets.removeIf(subnet -> (Float) subnet.get("usage") < min);
		}
		HashMap additional = new HashMap();
		// The count is taken after filtering, so it matches the array length.
		additional.put("count", subnets.size());
		JSONObject result = new JSONObject();
		result.put(DATA, new JSONArray(subnets));
		result.put(ADDITIONAL, additional);
		return result;
	}

	/** The summary bar: the IPAMSummary columns summed over the subnets (or the one given). */
	public JSONObject getIPAvailabilityWidgetv2(String subnetId) throws Exception {
		Criteria criteria = subnetId == null ? null : new Criteria(new Column("IPAMSummary", "NETID"), Long.valueOf(subnetId), QueryConstants.EQUAL);
		Map<String, Integer> sums = new LinkedHashMap<String, Integer>();
		Iterator rows = DataAccess.get("IPAMSummary", criteria).getRows("IPAMSummary");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			for (Object column : row.getColumns()) {
				String name = ((String) column).toUpperCase();
				Object value = row.get((String) column);
				// Unlike the other sums, every numeric column except NETID is included, DNS_,
				// PART_ and RESERVED_ ones too, under upper-case names.
				if (!name.equals("NETID") && value instanceof Number) {
					sums.merge(name, ((Number) value).intValue(), Integer::sum);
				}
			}
		}
		// The sums form the top level of the object, not a value under the data key.
		return new JSONObject(sums);
	}

	private List<Map<String, Object>> getSubnetUsage(String subnetId) throws Exception {
		Criteria criteria = subnetId == null ? null : new Criteria(new Column("SubNetwork", "NETID"), Long.valueOf(subnetId), QueryConstants.EQUAL);
		DataObject subnets = DataAccess.get("SubNetwork", criteria);
		// All summary rows are read once and searched per subnet in memory, even when one subnet
		// is asked for.
		DataObject summary = DataAccess.get("IPAMSummary", (Criteria) null);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Iterator rows = subnets.getRows("SubNetwork");
		while (rows.hasNext()) {
			Row subnet = (Row) rows.next();
			Row sum = summary.getRow("IPAMSummary", new Criteria(new Column("IPAMSummary", "NETID"), subnet.get("NETID"), QueryConstants.EQUAL));
			// A subnet without a summary row, or with a null column, counts as 0 used and 0 total.
			int used = sum == null || sum.get("USED") == null ? 0 : ((Number) sum.get("USED")).intValue();
			int total = sum == null || sum.get("TOTAL") == null ? 0 : ((Number) sum.get("TOTAL")).intValue();
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("netId", subnet.get("NETID"));
			// The name is the address number one below HOSTIPSTART, formatted by
			// NetUtilities.getAddrString.
			entry.put("name", NetUtilities.getAddrString(Long.parseLong(String.valueOf(subnet.get("HOSTIPSTART"))) - 1));
			entry.put("used", used);
			entry.put("total", total);
			entry.put("usage", IPAMSummaryUpdator.getIPUsage(used, total));
			result.add(entry);
		}
		return result;
	}
}
