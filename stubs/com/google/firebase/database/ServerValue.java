/*
 * Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database client).
 * It is a stand-in because firebase-database is not served here; the local database replaces
 * the marker with System.currentTimeMillis() when the write is applied.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Placeholders that the database fills in when it applies a write.
 */
public class ServerValue {

    static final String SERVER_VALUE_KEY = ".sv";
    static final String TIMESTAMP_VALUE = "timestamp";

    /**
     * Becomes the time in milliseconds at which the write is applied. For an onDisconnect write
     * that is the moment the client goes offline.
     */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(SERVER_VALUE_KEY, TIMESTAMP_VALUE);

    private ServerValue() {}
}
