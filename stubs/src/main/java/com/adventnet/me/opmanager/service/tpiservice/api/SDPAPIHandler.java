// Stand-in for the host product's help desk client: each request is posted as JSON to the help desk
// at serverURL (requests/, requests/ID/close, requests/ID/reopen, requests/ID/update), with the API
// key in the header "authtoken"; the reply's body is the response. A help desk that cannot be reached
// or answers with an error ends in a TPIException.
package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.exceptions.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class SDPAPIHandler {

    static OpManagerResponse post(String serverURL, String path, JSONObject request, String apiKey) throws TPIException {
        String url = serverURL.replaceAll("/+$", "") + "/" + path;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (apiKey != null) {
                conn.setRequestProperty("authtoken", apiKey);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() >= 400) {
                throw new TPIException("The help desk " + url + " answered " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                return new OpManagerResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new TPIException("The help desk " + url + " is not reachable: " + e);
        }
    }

    public static OpManagerResponse addRequest(JSONObject request, String serverURL, String apiKey) throws TPIException {
        return post(serverURL, "requests", request, apiKey);
    }

    public static OpManagerResponse closeRequest(JSONObject request, String serverURL, String apiKey, Long workOrderId) throws TPIException {
        return post(serverURL, "requests/" + workOrderId + "/close", request, apiKey);
    }

    public static OpManagerResponse reopenTicket(JSONObject request, String serverURL, String apiKey, String workOrderId) throws TPIException {
        return post(serverURL, "requests/" + workOrderId + "/reopen", request, apiKey);
    }

    public static OpManagerResponse updateRequest(JSONObject request, String description, String serverURL, String apiKey, String workOrderId) throws TPIException {
        request.getJSONObject("operation").getJSONObject("details").put("description", description);
        return post(serverURL, "requests/" + workOrderId + "/update", request, apiKey);
    }
}
