package com.adventnet.netutils.api.spm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.netutils.api.ipam.IPAMAPIConstants;
import com.adventnet.netutils.fw.util.IPAMSummaryUpdator;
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
 * The data of the switch port dashboard widgets, per switch from NCMSwitchPortSummary; a switch
 * is named and chosen by its resource name (Resources.RESOURCENAME), its usage is its used ports
 * as a percentage of all.
 */
public class SPMAPIWidgetUtil {

	private static final String DATA = IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData");

	/** Widget 1: the ten switches with the highest usage; widget 2: the ten with the most free ports. */
	public JSONObject getTopTenSummaryDatav2(String widgetId) throws Exception {
		List<Map<String, Object>> switches = getSwitchUsage(null);
		if ("2".equals(widgetId)) {
			switches.sort((a, b) -> (Integer) b.get("available") - (Integer) a.get("available"));
		} else {
			switches.sort((a, b) -> Float.compare((Float) b.get("usage"), (Float) a.get("usage")));
		}
		JSONObject result = new JSONObject();
		result.put(DATA, new JSONArray(switches.subList(0, Math.min(10, switches.size()))));
		return result;
	}

	/** The heat map of the switches (or the one given), at or above the severity's usage when it is a number. */
	public JSONObject getSPMSwitchUsageMapv2(String switchAddress, String severity) throws Exception {
		List<Map<String, Object>> switches = getSwitchUsage(switchAddress);
		if (severity != null && severity.matches("\\d+(\\.\\d+)?")) {
			float min = Float.parseFloat(severity);
			switches.removeIf(sw -> (Float) sw.get("usage") < min);
		}
		HashMap additional = new HashMap();
		additional.put("count", switches.size());
		JSONObject result = new JSONObject();
		result.put(DATA, new JSONArray(switches));
		result.put(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetAdditionalData"), additional);
		return result;
	}

	/** The summary bar of the ports of all switches or of the one given. */
	public JSONObject getPortAvailabilityWidgetv2(String switchAddress) throws Exception {
		Criteria criteria = null;
		if (switchAddress != null) {
			Long resourceId = getResourceId(switchAddress);
			criteria = new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"), resourceId == null ? -1L : resourceId, QueryConstants.EQUAL);
		}
		return new JSONObject(SPMAPIUtil.sumPorts(criteria));
	}

	private Long getResourceId(String switchAddress) throws Exception {
		DataObject dobj = DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCENAME"), switchAddress, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Resources", "RESOURCEID");
	}

	private List<Map<String, Object>> getSwitchUsage(String switchAddress) throws Exception {
		Criteria criteria = null;
		if (switchAddress != null) {
			Long resourceId = getResourceId(switchAddress);
			criteria = new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"), resourceId == null ? -1L : resourceId, QueryConstants.EQUAL);
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Iterator rows = DataAccess.get("NCMSwitchPortSummary", criteria).getRows("NCMSwitchPortSummary");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			DataObject resource = DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCEID"), row.get("RESOURCEID"), QueryConstants.EQUAL));
			int total = row.get("TOTALPORTCOUNT") == null ? 0 : ((Number) row.get("TOTALPORTCOUNT")).intValue();
			int used = row.get("USEDPORT") == null ? 0 : ((Number) row.get("USEDPORT")).intValue();
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("name", resource.isEmpty() ? String.valueOf(row.get("RESOURCEID")) : resource.getFirstValue("Resources", "RESOURCENAME"));
			entry.put("used", used);
			entry.put("total", total);
			entry.put("available", row.get("AVAILABLEPORT") == null ? 0 : ((Number) row.get("AVAILABLEPORT")).intValue());
			entry.put("usage", IPAMSummaryUpdator.getIPUsage(used, total));
			result.add(entry);
		}
		return result;
	}
}
