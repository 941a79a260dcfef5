// Stand-in for the host product's report exception for missing data.
package com.adventnet.me.opmanager.server.reports;

public class DataNotFoundException extends Exception {

    public DataNotFoundException(String message) {
        super(message);
    }
}
