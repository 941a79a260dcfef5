/*
 * Stand-in for the view framework's JavaScript utility: a text made safe inside a quoted
 * JavaScript string.
 */
package com.adventnet.client.util.web;

public class JSUtil {

    public static String getEscapedString(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
    }
}
