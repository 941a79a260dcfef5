// Stand-in for the host product's help desk integration exception.
package com.adventnet.me.opmanager.service.tpiservice.exceptions;

public class TPIException extends Exception {

    public TPIException(String message) {
        super(message);
    }
}
