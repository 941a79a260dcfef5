// Stand-in for the framework's messenger: delivers each message published on a topic to the
// topic's subscribers, in the order they subscribed, on the publishing thread.
package com.adventnet.mfw.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {
    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<MessageListener>> TOPICS = new HashMap<>();

    public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter) {
        synchronized (TOPICS) {
            TOPICS.computeIfAbsent(topic, t -> new ArrayList<>()).add(listener);
        }
    }

    public static void publish(String topic, Object message) {
        List<MessageListener> listeners;
        synchronized (TOPICS) {
            listeners = new ArrayList<>(TOPICS.getOrDefault(topic, new ArrayList<>()));
        }
        for (MessageListener listener : listeners) {
            try {
                listener.onMessage(message);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Listener of " + topic + " failed", e);
            }
        }
    }

    public static void unsubscribeAll() {
        synchronized (TOPICS) {
            TOPICS.clear();
        }
    }
}
