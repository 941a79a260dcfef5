/*
 * Counts the IPResources addresses whose LASTUPDATETIME falls in the last day, week and month. It
 * runs one query for the month window and sorts each row into the nested windows in memory.
 */
package com.adventnet.netutils.api.rogue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.netutils.api.ipam.IPAMAPIConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Figures of devices newly seen on the network, from the addresses in IPResources.
 */
public class RogueAPIUtil {

	/**
	 * One day in milliseconds, 86,400,000; kept as a long so 30 * DAY cannot overflow an int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The addresses seen in the last day, the last week and the last month. */
	public JSONObject getRecentlyDiscoveredDevicesSummary() throws Exception {
		long now = System.currentTimeMillis();
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		// The keys are set first so that an empty period still shows 0 and the order stays fixed.
		counts.put("lastDay", 0);
		counts.put("lastWeek", 0);
		counts.put("lastMonth", 0);
		Criteria criteria = new Criteria(new Column("IPResources", "LASTUPDATETIME"), new Timestamp(now - 30 * DAY), QueryConstants.GREATER_EQUAL);
		Iterator rows = DataAccess.get("IPResources", criteria).getRows("IPResources");
		while (rows.hasNext()) {
			long seen = ((Timestamp) ((Row) rows.next()).get("LASTUPDATETIME")).getTime();
			counts.merge("lastMonth", 1, Integer::sum);
			// The windows nest, so an address seen three days ago counts in lastWeek and lastMonth
			// but not lastDay.
			if (seen >= now - 7 * DAY) {
				counts.merge("lastWeek", 1, Integer::sum);
			}
			if (seen >= now - DAY) {
				counts.merge("lastDay", 1, Integer::sum);
			}
		}
		JSONObject result = new JSONObject();
		result.put(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"), counts);
		return result;
	}
}
