// Stand-in for the host product's exception for a module that has not been started.
package com.adventnet.nms.fe.common;

public class ModuleNotInitializedException extends Exception {
    public ModuleNotInitializedException(String message) {
        super(message);
    }
}
