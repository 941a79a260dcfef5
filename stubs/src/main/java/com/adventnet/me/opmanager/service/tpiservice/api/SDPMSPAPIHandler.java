// Stand-in for the host product's MSP help desk client: the requests of SDPAPIHandler, posted the
// same way to the help desk at serverURL.
package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.exceptions.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;

import org.json.JSONObject;

public class SDPMSPAPIHandler {

    public static OpManagerResponse addMSPRequest(JSONObject request, String serverURL, String apiKey) throws TPIException {
        return SDPAPIHandler.addRequest(request, serverURL, apiKey);
    }

    public static OpManagerResponse closeRequest(JSONObject request, String serverURL, String apiKey, Long workOrderId) throws TPIException {
        return SDPAPIHandler.closeRequest(request, serverURL, apiKey, workOrderId);
    }

    public static OpManagerResponse reopenMSPTicket(JSONObject request, String serverURL, String apiKey, String workOrderId) throws TPIException {
        return SDPAPIHandler.reopenTicket(request, serverURL, apiKey, workOrderId);
    }

    public static OpManagerResponse updateMSPRequest(JSONObject request, String description, String serverURL, String apiKey, String workOrderId) throws TPIException {
        return SDPAPIHandler.updateRequest(request, description, serverURL, apiKey, workOrderId);
    }
}
