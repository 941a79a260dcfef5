// Stand-in for the host product's demo settings: this server is not an online demo.
package com.adventnet.me.opmanager.server.util;

public class OnLineDemoXMLParser {

    private static final OnLineDemoXMLParser INSTANCE = new OnLineDemoXMLParser();

    public static OnLineDemoXMLParser getInstance() {
        return INSTANCE;
    }

    public boolean isOnLineDemo() {
        return false;
    }
}
