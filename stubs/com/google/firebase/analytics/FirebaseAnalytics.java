/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics client).
 * It is a stand-in because the real client reports through the Google Play services app and
 * Google's servers, which are not here. Logged events are kept in memory.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every logged event, in order, for the life of the process.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance = null;
    private static final List<Bundle> events = new ArrayList<>();

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * The event is kept as a copy of its parameters plus its name under "event_name".
     */
    public void logEvent(String name, Bundle params) {
        Bundle event = params == null ? new Bundle() : new Bundle(params);
        event.putString("event_name", name);
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * For a test or host: the events logged so far, oldest first.
     */
    public static List<Bundle> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
