// Stand-in for the host product's help desk integration settings. No help desk is integrated with
// this server, so there is no service; requests are built in the help desk's JSON form.
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceModel;

import org.json.JSONObject;

public class SDPTPIHandler {

    public static TPIServiceModel getSDPService() {
        return null;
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
