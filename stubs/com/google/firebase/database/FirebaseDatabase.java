/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database
 * client). It is a stand-in because firebase-database is not served and Google's servers are out
 * of reach here. The client works against one in-memory tree shared by the whole process
 * (LocalTree); ".info/connected" reports this client's own connection state.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * The process's database client. It starts online; goOffline runs the writes recorded through
 * onDisconnect().
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance = null;

    private boolean online = true;
    private final List<Object[]> disconnectWrites = new ArrayList<>();

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /**
     * path is relative to the root, for example "users/42/online" or ".info/connected".
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, LocalTree.parsePath(path));
    }

    /**
     * Drops the connection: ".info/connected" turns false and the recorded onDisconnect writes
     * are applied, in order, then forgotten.
     */
    public void goOffline() {
        List<Object[]> writes;
        synchronized (LocalTree.LOCK) {
            if (!online) return;
            online = false;
            writes = new ArrayList<>(disconnectWrites);
            disconnectWrites.clear();
            LocalTree.connectionChanged(this);
        }
        for (Object[] write : writes) {
            @SuppressWarnings("unchecked")
            List<String> path = (List<String>) write[0];
            LocalTree.write(path, write[1]);
        }
    }

    /**
     * Connects again: ".info/connected" turns true.
     */
    public void goOnline() {
        synchronized (LocalTree.LOCK) {
            if (online) return;
            online = true;
            LocalTree.connectionChanged(this);
        }
    }

    /**
     * For a test or host: the process loses its connection, as when the network drops, and the
     * client's onDisconnect writes run.
     */
    public static void dropConnection() {
        getInstance().goOffline();
    }

    boolean isOnline() {
        synchronized (LocalTree.LOCK) {
            return online;
        }
    }

    void addDisconnectWrite(List<String> path, Object value) {
        synchronized (LocalTree.LOCK) {
            disconnectWrites.add(new Object[] { path, value });
        }
    }
}
