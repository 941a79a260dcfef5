// Stand-in for the security library's XSS detector: tells whether a value holds markup or script
// that would run if it were written into a page unencoded.
package com.adventnet.iam.xss;

import java.util.regex.Pattern;

public class XSSUtil {
    private static final Pattern XSS = Pattern.compile(
            "</?[a-z!]|javascript\\s*:|vbscript\\s*:|\\bon[a-z]+\\s*=|expression\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    public static boolean detectXSS(String value) {
        return value != null && XSS.matcher(value).find();
    }
}
