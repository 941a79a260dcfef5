// Stand-in for the host product's widget exception.
package com.adventnet.me.opmanager.server.widgets;

public class WidgetException extends Exception {

    public WidgetException(Throwable cause) {
        super(cause);
    }
}
