/*
 * Stand-in for com.facebook.appevents.AppEventsLogger (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service here. Logged events are kept in memory.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs app events for one application id. Every logger adds to the same in-memory list.
 */
public class AppEventsLogger {

    private static final List<Bundle> events = new ArrayList<>();

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        keep(eventName, null, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(eventName, null, parameters);
    }

    /**
     * valueToSum is kept under "value_to_sum".
     */
    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        keep(eventName, valueToSum, parameters);
    }

    /**
     * The event is kept as a copy of its parameters plus "event_name" and "app_id".
     */
    private void keep(String eventName, Double valueToSum, Bundle parameters) {
        Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
        event.putString("event_name", eventName);
        event.putString("app_id", applicationId);
        if (valueToSum != null) event.putDouble("value_to_sum", valueToSum);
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
