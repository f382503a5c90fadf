/*
 * Stand-in for com.crashlytics.android.answers.CustomEvent (Crashlytics Answers SDK).
 * It is a stand-in because it is the client of an analytics service that is out of reach here.
 */
package com.crashlytics.android.answers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with its attributes, for Answers.logCustom.
 */
public class CustomEvent {

    private final String eventName;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getCustomAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
