// Stand-in for the help desk product's exception.
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {
    public ServiceDeskException(String message) {
        super(message);
    }
}
