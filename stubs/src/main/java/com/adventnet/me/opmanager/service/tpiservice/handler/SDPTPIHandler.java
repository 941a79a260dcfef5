// Stand-in for the host product's help desk integration settings: the help desk set by the settings
// ncm.helpdesk.url and ncm.helpdesk.apikey (none while the address is empty); requests are built in
// the help desk's JSON form.
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceModel;

import org.json.JSONObject;

public class SDPTPIHandler {

    public static TPIServiceModel getSDPService() {
        String url = System.getProperty("ncm.helpdesk.url");
        return url == null || url.isEmpty() ? null : new TPIServiceModel(url, System.getProperty("ncm.helpdesk.apikey"), "SDPRESTAPI");
    }

    /** An empty request: {"operation": {"details": {}}}. */
    public static JSONObject getDefaultJsonObject() {
        return new JSONObject().put("operation", new JSONObject().put("details", new JSONObject()));
    }

    /** The work order id of the help desk's reply to an added request. */
    public static String getWorkOrder(JSONObject operation) {
        return operation.getJSONObject("Details").get("WORKORDERID").toString();
    }
}
