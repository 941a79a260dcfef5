package com.adventnet.ncm.api;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One REST API call as the API modules see it: the request and response, the signed-in user
 * (login id and name, also as the user of the central server, csUId and csUName) and the writer of
 * the answer (resp).
 */
public class ApiRequestParams {

    public HttpServletRequest request;
    public HttpServletResponse response;
    public long userId;
    public String userName;
    public long csUId;
    public String csUName;
    public final ApiResponse resp = new ApiResponse();

    public ApiRequestParams(HttpServletRequest request, HttpServletResponse response, long userId, String userName) {
        this.request = request;
        this.response = response;
        this.userId = userId;
        this.userName = userName;
        this.csUId = userId;
        this.csUName = userName;
    }

    /** Writes the answer of a call as JSON. */
    public static class ApiResponse {

        public void sendMapResponse(ApiRequestParams params, Map map) throws Exception {
            params.response.setContentType("application/json");
            params.response.setCharacterEncoding("UTF-8");
            params.response.getWriter().print(new JSONObject(map).toString());
            params.response.getWriter().flush();
        }
    }
}
