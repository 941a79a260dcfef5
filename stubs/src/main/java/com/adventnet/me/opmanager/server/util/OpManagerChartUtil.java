// Stand-in for the host product's chart data utility: turns collected series into CSV text, one
// "time,value" line per sample, under the series name.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class OpManagerChartUtil {

    public Properties getCSVData(String userName, Vector series) {
        Properties result = new Properties();
        for (Object item : series) {
            Properties data = (Properties) item;
            String name = data.getProperty("seriesName", "");
            StringBuilder csv = new StringBuilder();
            for (Map.Entry<Object, Object> e : new TreeMap<>(data).entrySet()) {
                String key = e.getKey().toString();
                if (key.matches("\\d+")) {
                    csv.append(key).append(',').append(e.getValue()).append('\n');
                }
            }
            result.setProperty(name, csv.toString());
        }
        return result;
    }
}
