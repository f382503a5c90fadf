/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database client).
 * It is a stand-in because firebase-database is not served here; listeners attach to the
 * in-memory tree kept by LocalTree.
 */
package com.google.firebase.database;

import java.util.List;

/**
 * Reads one location of the database. Children always come in key order.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The listener hears the current value at once (through the main looper) and every change
     * after that, until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalTree.addValueListener(database, path, listener, false);
        return listener;
    }

    /**
     * The listener hears the current value once and is then detached.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalTree.addValueListener(database, path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LocalTree.addChildListener(database, path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        LocalTree.removeListener(database, path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        LocalTree.removeListener(database, path, listener);
    }

    /**
     * Key order is the only order kept, so this reads the same location.
     */
    public Query orderByKey() {
        return new Query(database, path);
    }
}
