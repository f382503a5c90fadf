/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database
 * client). It is a stand-in because firebase-database is not served here; writes go to the
 * in-memory tree kept by LocalTree and fire its listeners.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * One location of the database, for reading and writing.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /**
     * pathString may hold several segments, such as "a/b".
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(LocalTree.parsePath(pathString));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writing null removes the location.
     */
    public void setValue(Object value) {
        LocalTree.write(path, value);
    }

    public void removeValue() {
        LocalTree.write(path, null);
    }

    /**
     * Writes to apply here when this client goes offline.
     */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }
}
