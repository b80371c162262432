// Replacement for the server's messenger: in-process publish/subscribe. A message published on a
// topic reaches every listener subscribed to it, in the order they subscribed, on the publishing
// thread; a listener that fails is logged and the others still get the message. A topic keeps one
// subscription per listener class: a later one replaces the earlier.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Messenger
{
    private static final Logger LOG = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

    private Messenger()
    {
    }

    /** The flag and the last argument (always null here) are not used by this replacement. */
    public static void subscribe(String topic, MessageListener listener, boolean flag, Object options)
    {
        List<MessageListener> listeners = LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        synchronized (listeners) {
            listeners.removeIf(subscribed -> subscribed.getClass() == listener.getClass());
            listeners.add(listener);
        }
    }

    public static void publish(String topic, Object message)
    {
        for (MessageListener listener : LISTENERS.getOrDefault(topic, List.of())) {
            try {
                listener.onMessage(message);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Listener " + listener + " failed on a message of topic " + topic, e);
            }
        }
    }
}
