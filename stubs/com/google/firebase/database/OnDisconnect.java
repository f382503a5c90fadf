/*
 * Stand-in for com.google.firebase.database.OnDisconnect (Firebase Realtime Database client).
 * It is a stand-in because firebase-database is not served here; the writes are kept by the
 * client and applied to the shared tree when it goes offline.
 */
package com.google.firebase.database;

import java.util.List;

/**
 * Records writes that the database applies once the client disconnects. They run in the order
 * they were recorded and are then forgotten.
 */
public class OnDisconnect {

    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The value is resolved when it is applied, so ServerValue.TIMESTAMP gives the disconnect
     * time.
     */
    public void setValue(Object value) {
        database.addDisconnectWrite(path, value);
    }

    public void removeValue() {
        database.addDisconnectWrite(path, null);
    }
}
