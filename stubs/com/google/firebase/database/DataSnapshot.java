/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database client).
 * It is a stand-in because firebase-database is not served here; the local database
 * (LocalTree) hands these out with a private copy of the data at one path.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data at one location when an event fired. It never changes afterwards.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The last segment of the location, or null for the root.
     */
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * Null when nothing is stored here. A stored value of another type throws
     * ClassCastException.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        return valueType.cast(value);
    }

    /**
     * The direct children in key order; empty for a leaf or a missing location.
     */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
