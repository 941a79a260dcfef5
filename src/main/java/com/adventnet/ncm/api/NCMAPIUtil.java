package com.adventnet.ncm.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON and list helpers of the device REST API connectors. */
public class NCMAPIUtil {

    private static NCMAPIUtil instance = null;

    public static synchronized NCMAPIUtil getInstance() {
        if (instance == null) {
            instance = new NCMAPIUtil();
        }
        return instance;
    }

    /**
     * Each object of the array reduced to the given fields: each key of the map takes the value of
     * the object's field that the map names for it.
     */
    public JSONArray filterJSONArray(JSONArray array, Map<String, String> fields) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject source = array.getJSONObject(i);
            JSONObject target = new JSONObject();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                target.put(e.getKey(), source.opt(e.getValue()));
            }
            result.put(target);
        }
        return result;
    }

    /** The object's members with their values as text. */
    public HashMap toStringMap(JSONObject json) {
        HashMap map = new HashMap();
        for (Iterator it = json.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            map.put(key, String.valueOf(json.get(key)));
        }
        return map;
    }

    /** "1,2,3" for {1, 2, 3}. */
    public String getCommaSeparatedString(long[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
