// Stand-in for the framework's message listener: told of each message of a subscribed topic.
package com.adventnet.mfw.message;

public interface MessageListener {
    void onMessage(Object message);
}
