/*
 * Keeps a list of callbacks, each tagged with a subject string, and delivers objects to them.
 * Subscribing first removes any entry with the same subject and the same callback instance, so
 * repeating a subscribe does not add a second entry. Every removal and publish walks a snapshot
 * taken by clone under the list's lock. A callback may therefore subscribe or unsubscribe during
 * delivery without breaking the loop, and its change is seen from the next publish on. Subscribing
 * without a subject uses the empty string, and publish(Object) reaches every entry whatever its
 * subject.
 */
package com.nordero.chat.PubSub;

import java.util.Iterator;
import java.util.Vector;

public class PubSub {
    private Vector<PubSubItem> listeners;

    public PubSub() {
        listeners = new Vector<PubSubItem>();
    }

    public void subscribe(PubSubRunnable pubSubRunnable)
    {
        subscribe("", pubSubRunnable);
    }

    public void subscribe(String subject, PubSubRunnable pubSubRunnable)
    {
        // Without this removal, subscribing the same callback twice under one subject would make
        // each publish call it twice.
        unsubscribe(subject, pubSubRunnable);
        PubSubItem pubSubItem = new PubSubItem(subject, pubSubRunnable);
        listeners.add(pubSubItem);
    }

    public void unsubscribe(PubSubRunnable pubSubRunnable)
    {
        Vector<PubSubItem> listenersCloned = clone(listeners);
        Iterator<PubSubItem> iter = listenersCloned.iterator();
        while (iter.hasNext())
        {
            PubSubItem pubSubItem = iter.next();
            // Matching is by instance, so a different but equivalent callback object is not
            // removed; this one is removed under every subject it holds.
            if (pubSubRunnable == pubSubItem.pubSubRunnable)
            {
                // Vector.remove matches through PubSubItem.equals; the snapshot holds the very
                // same item objects, so each matched entry is found.
                listeners.remove(pubSubItem);
            }
        }
    }

    public void unsubscribe(String subject)
    {
        Vector<PubSubItem> listenersCloned = clone(listeners);
        Iterator<PubSubItem> iter = listenersCloned.iterator();
        while (iter.hasNext())
        {
            PubSubItem pubSubItem = iter.next();
            // A null subject throws NullPointerException here, as it does in the other
            // subject-based methods.
            if (subject.equals(pubSubItem.subject))
            {
                listeners.remove(pubSubItem);
            }
        }
    }

    public void unsubscribe(String subject, PubSubRunnable pubSubRunnable)
    {
        Vector<PubSubItem> listenersCloned = clone(listeners);
        Iterator<PubSubItem> iter = listenersCloned.iterator();
        while (iter.hasNext())
        {
            PubSubItem pubSubItem = iter.next();
            if (subject.equals(pubSubItem.subject) &&
                    pubSubRunnable == pubSubItem.pubSubRunnable)
            {
                listeners.remove(pubSubItem);
            }
        }
    }

    public void publish(Object args)
    {
        Vector<PubSubItem> listenersCloned = clone(listeners);
        Iterator<PubSubItem> iter = listenersCloned.iterator();
        while (iter.hasNext())
        {
            PubSubItem pubSubItem = iter.next();
            // A callback that throws stops delivery to the entries after it in this publish.
            pubSubItem.pubSubRunnable.run(args);
        }
    }

    public void publish(String subject, Object args)
    {
        Vector<PubSubItem> listenersCloned = clone(listeners);
        Iterator<PubSubItem> iter = listenersCloned.iterator();
        while (iter.hasNext())
        {
            PubSubItem pubSubItem = iter.next();
            // The subject must match exactly, so entries added by subscribe(PubSubRunnable) under
            // "" only get publish(Object) or publish("", ...).
            if (subject.equals(pubSubItem.subject))
            {
                pubSubItem.pubSubRunnable.run(args);
            }
        }
    }

    public int getSize()
    {
        // Counts entries across all subjects.
        return listeners.size();
    }

    public static Vector<PubSubItem> clone(Vector<PubSubItem> listeners)
    {
        Vector<PubSubItem> clone = new Vector<PubSubItem>();
        // Vector's own methods lock the same monitor, so no add or remove interleaves with the
        // copy; the items themselves are shared, not copied.
        synchronized(listeners) {
            Iterator<PubSubItem> iter = listeners.iterator();
            while (iter.hasNext()) {
                PubSubItem pubSubItem = iter.next();
                clone.add(pubSubItem);
            }
        }

        return clone;
    }

    private class PubSubItem
    {
        public String subject;
        public PubSubRunnable pubSubRunnable;

        public PubSubItem(String subject, PubSubRunnable pubSubRunnable)
        {
            this.subject = subject;
            this.pubSubRunnable = pubSubRunnable;
        }

        /**
         * Two items are equal when their subjects are equal and they hold the same callback
         * instance.
         */
        public boolean equals(Object o)
        {
            PubSubItem pubSubItem = ((PubSubItem)o);
            return subject.equals(pubSubItem.subject) &&
                    pubSubRunnable == pubSubItem.pubSubRunnable;
        }
    }
}
