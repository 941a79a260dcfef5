// Stand-in for the host product's JSON response writer.
package com.adventnet.me.opmanager.server.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class OPMJsonUtil {

    private static final OPMJsonUtil INSTANCE = new OPMJsonUtil();

    public static OPMJsonUtil getInstance() {
        return INSTANCE;
    }

    public void writeOutputResponse(String data, HttpServletResponse response, String format) throws IOException {
        response.setContentType(("json".equals(format) ? "application/json" : "text/plain") + ";charset=UTF-8");
        response.getWriter().write(data);
        response.getWriter().flush();
    }
}
