// Stand-in for the host product's mapper exception.
package com.adventnet.nms.topo.mapper;

public class MapperException extends Exception {

    public MapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
