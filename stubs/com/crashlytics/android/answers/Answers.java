/*
 * Stand-in for com.crashlytics.android.answers.Answers (Crashlytics Answers SDK).
 * It is a stand-in because it is the client of an analytics service that is out of reach here.
 * Logged events are kept in memory.
 */
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * The analytics kit, started through Fabric.with(context, new Answers()).
 */
public class Answers extends Kit {

    private final List<CustomEvent> events = new ArrayList<>();

    /**
     * The kit started through Fabric.with, or null before that.
     */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * For a test or host: the events logged so far, oldest first.
     */
    public List<CustomEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
