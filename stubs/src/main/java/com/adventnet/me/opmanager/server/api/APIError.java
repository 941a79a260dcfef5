// Stand-in for the host product's API error replies.
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIError {

    /** Answers 401 with a JSON error. */
    public static void unAuthorizedAccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject error = new JSONObject().put("error", new JSONObject().put("code", HttpServletResponse.SC_UNAUTHORIZED).put("message", "Unauthorized access"));
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(error.toString());
    }
}
