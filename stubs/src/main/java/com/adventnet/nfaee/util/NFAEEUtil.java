// Stand-in for the host product's flow analyser edition utility: this server is no flow collector.
package com.adventnet.nfaee.util;

public class NFAEEUtil {

    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCollectorServer() {
        return false;
    }
}
