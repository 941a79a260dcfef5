// Stand-in for the host product's API utility: JSON from maps and Base64 text for credentials.
package com.adventnet.me.opmanager.server.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public String mapToJSON(Map map) {
        return new JSONObject(map).toString();
    }

    public String getEncodedString(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
