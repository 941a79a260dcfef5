package com.adventnet.netutils.api.spm;

import com.adventnet.ds.query.Criteria;
import com.adventnet.netutils.api.ipam.IPAMAPIConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Switch port figures of the API, from the port summary the switch port mapper keeps per switch
 * (NCMSwitchPortSummary).
 */
public class SPMAPIUtil {

	static final String[] PORT_COLUMNS = {"TOTALPORTCOUNT", "USEDPORT", "AVAILABLEPORT", "TRANSIENTPORT"};

	/** Total, used, available and transient ports summed over the switches. */
	public JSONObject getPortAvailabilitySummary() throws Exception {
		JSONObject result = new JSONObject();
		result.put(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"), sumPorts(null));
		return result;
	}

	static Map<String, Integer> sumPorts(Criteria criteria) throws Exception {
		Map<String, Integer> sums = new LinkedHashMap<String, Integer>();
		for (String column : PORT_COLUMNS) {
			sums.put(column, 0);
		}
		Iterator rows = DataAccess.get("NCMSwitchPortSummary", criteria).getRows("NCMSwitchPortSummary");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			for (String column : PORT_COLUMNS) {
				Number value = (Number) row.get(column);
				sums.merge(column, value == null ? 0 : value.intValue(), Integer::sum);
			}
		}
		return sums;
	}
}
