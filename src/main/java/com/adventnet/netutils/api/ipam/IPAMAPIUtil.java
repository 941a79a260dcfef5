package com.adventnet.netutils.api.ipam;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The IPAM figures of the API and the dashboard, summed over the subnets from the IPAMSummary
 * and Inventory tables that IPAMSummaryUpdator keeps.
 */
public class IPAMAPIUtil {

	public static boolean isNull(String value) {
		return value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("null");
	}

	public static boolean isNotNull(String value) {
		return !isNull(value);
	}

	/** The number of addresses of each OS type over all subnets. */
	public Map<String, Integer> getOSTypeCount() throws Exception {
		return sumInventory("TYPE");
	}

	/** The number of addresses of each base (NIC) type over all subnets. */
	public Map<String, Integer> getNictypeCount() throws Exception {
		return sumInventory("BASE_TYPE");
	}

	public JSONObject getOStypeSummary() throws Exception {
		return widgetData(getOSTypeCount());
	}

	public JSONObject getNictypeSummary() throws Exception {
		return widgetData(getNictypeCount());
	}

	/** Used, available, transient, not scanned and the rest, summed over the subnets. */
	public JSONObject getIPAvailabilitySummary() throws Exception {
		return widgetData(sumSummary(""));
	}

	public JSONObject getDNSStatusSummary() throws Exception {
		return widgetData(sumSummary("DNS_"));
	}

	public JSONObject getADStatusSummary() throws Exception {
		return widgetData(sumSummary("PART_"));
	}

	private JSONObject widgetData(Map<String, Integer> data) {
		JSONObject result = new JSONObject();
		result.put(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"), data);
		return result;
	}

	private Map<String, Integer> sumInventory(String keyColumn) throws Exception {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		DataObject inventory = DataAccess.get("Inventory", (Criteria) null);
		Iterator rows = inventory.getRows("Inventory");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String key = String.valueOf(row.get(keyColumn));
			Number count = (Number) row.get("COUNT");
			counts.merge(key, count == null ? 0 : count.intValue(), Integer::sum);
		}
		return counts;
	}

	/**
	 * Sums the numeric IPAMSummary columns whose names start with the prefix; with no prefix, the
	 * status columns (all but the NETID, DNS_, PART_ and RESERVED_ ones).
	 */
	private Map<String, Integer> sumSummary(String prefix) throws Exception {
		Map<String, Integer> sums = new LinkedHashMap<String, Integer>();
		DataObject summary = DataAccess.get("IPAMSummary", (Criteria) null);
		Iterator rows = summary.getRows("IPAMSummary");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			for (Object column : row.getColumns()) {
				String name = ((String) column).toUpperCase();
				boolean wanted = prefix.isEmpty() ? !name.equals("NETID") && !name.startsWith("DNS_") && !name.startsWith("PART_") && !name.startsWith("RESERVED_")
						: name.startsWith(prefix);
				Object value = row.get((String) column);
				if (wanted && value instanceof Number) {
					sums.merge(name, ((Number) value).intValue(), Integer::sum);
				} else if (wanted && value instanceof String && ((String) value).matches("\\d+")) {
					sums.merge(name, Integer.parseInt((String) value), Integer::sum);
				}
			}
		}
		return sums;
	}
}
