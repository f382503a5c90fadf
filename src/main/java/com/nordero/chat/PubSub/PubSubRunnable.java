/*
 * Callback that PubSub invokes with the object given to publish.
 */
package com.nordero.chat.PubSub;

public interface PubSubRunnable {
    public void run(Object args);
}
