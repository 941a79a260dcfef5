// Stand-in for the host product's parser record: one log message with its host and source.
package com.adventnet.la.util.pe;

public class Record {

    final String host;
    final String source;
    final String message;

    public Record(String host, String source, String message) {
        this.host = host;
        this.source = source;
        this.message = message;
    }
}
