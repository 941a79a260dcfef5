// Stand-in for the host product's help desk client. No help desk server is reachable from it:
// every request ends in a TPIException.
package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.exceptions.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;

import org.json.JSONObject;

public class SDPAPIHandler {

    static TPIException unreachable(String serverURL) {
        return new TPIException("The help desk server " + serverURL + " is not reachable");
    }

    public static OpManagerResponse addRequest(JSONObject request, String serverURL, String apiKey) throws TPIException {
        throw unreachable(serverURL);
    }

    public static OpManagerResponse closeRequest(JSONObject request, String serverURL, String apiKey, Long workOrderId) throws TPIException {
        throw unreachable(serverURL);
    }

    public static OpManagerResponse reopenTicket(JSONObject request, String serverURL, String apiKey, String workOrderId) throws TPIException {
        throw unreachable(serverURL);
    }

    public static OpManagerResponse updateRequest(JSONObject request, String description, String serverURL, String apiKey, String workOrderId) throws TPIException {
        throw unreachable(serverURL);
    }
}
