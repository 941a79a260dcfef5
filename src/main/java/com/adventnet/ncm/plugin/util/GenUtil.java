package com.adventnet.ncm.plugin.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Helpers of the plug-in installation, where this server runs inside the host product: the host's
 * web settings (WEBSERVER_PORT, OPM_PROTOCOL, contextDIR, read from the system properties
 * webserver.port, opm.protocol and ncm.context.dir), URLs on the host's web server, its
 * administrator API key (opm.admin.apikey), request cookies and XML parsing.
 */
public class GenUtil {

    private static GenUtil instance = null;

    public static synchronized GenUtil getInstance() {
        if (instance == null) {
            instance = new GenUtil();
        }
        return instance;
    }

    public static String getProperty(String name) {
        if ("WEBSERVER_PORT".equals(name)) {
            return System.getProperty("webserver.port");
        }
        if ("OPM_PROTOCOL".equals(name)) {
            return System.getProperty("opm.protocol", "http");
        }
        if ("contextDIR".equals(name)) {
            return System.getProperty("ncm.context.dir", "");
        }
        return System.getProperty(name);
    }

    /** The address of the path on the host's web server, with the parameters as a query. */
    public static String getURL(String path, Map params) {
        StringBuilder url = new StringBuilder(getProperty("OPM_PROTOCOL")).append("://localhost:").append(getProperty("WEBSERVER_PORT")).append(path);
        if (params != null) {
            char sep = path.indexOf('?') < 0 ? '?' : '&';
            for (Object key : params.keySet()) {
                url.append(sep).append(key).append('=').append(params.get(key));
                sep = '&';
            }
        }
        return url.toString();
    }

    public static URL getStringAsURL(String path, Map params) throws Exception {
        return new URL(getURL(path, params));
    }

    public static String getOpmAdminApiKey() {
        return System.getProperty("opm.admin.apikey");
    }

    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (name.equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    public static Document createDocument(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
