// Stand-in for the CLI library's connect failure: the device could not be reached.
package com.adventnet.cli.transport;

public class ConnectException extends Exception {
    public ConnectException(String message) {
        super(message);
    }
}
