// Stand-in for the host product's widget edit response: the edit page and its values.
package com.adventnet.me.opmanager.server.widgets;

import java.util.HashMap;

public class EditWidgetResponse {

    private String page;
    private final HashMap<String, String> response = new HashMap<>();

    public void setPage(String page) {
        this.page = page;
    }

    public void setResponse(String key, String value) {
        response.put(key, value);
    }
}
