// Replacement for the server's message listener: called with each message published on a topic it
// is subscribed to.
package com.adventnet.mfw.message;

public interface MessageListener
{
    void onMessage(Object message);
}
