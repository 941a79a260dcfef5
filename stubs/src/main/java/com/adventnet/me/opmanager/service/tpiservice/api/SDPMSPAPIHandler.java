// Stand-in for the host product's MSP help desk client. No help desk server is reachable from it:
// every request ends in a TPIException.
package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.exceptions.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;

import org.json.JSONObject;

public class SDPMSPAPIHandler {

    public static OpManagerResponse addMSPRequest(JSONObject request, String serverURL, String apiKey) throws TPIException {
        throw SDPAPIHandler.unreachable(serverURL);
    }

    public static OpManagerResponse closeRequest(JSONObject request, String serverURL, String apiKey, Long workOrderId) throws TPIException {
        throw SDPAPIHandler.unreachable(serverURL);
    }

    public static OpManagerResponse reopenMSPTicket(JSONObject request, String serverURL, String apiKey, String workOrderId) throws TPIException {
        throw SDPAPIHandler.unreachable(serverURL);
    }

    public static OpManagerResponse updateMSPRequest(JSONObject request, String description, String serverURL, String apiKey, String workOrderId) throws TPIException {
        throw SDPAPIHandler.unreachable(serverURL);
    }
}
