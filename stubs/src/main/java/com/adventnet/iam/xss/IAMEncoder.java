// Stand-in for the security library's output encoder: HTML-encodes text for safe output in a page.
package com.adventnet.iam.xss;

public class IAMEncoder {
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                case '/': sb.append("&#x2f;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
