/*
 * Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database
 * client). It is a stand-in because firebase-database is not served here; the local database
 * calls it on the main looper.
 */
package com.google.firebase.database;

/**
 * Told about the children of a location: every existing child is added when attached, then
 * each later addition, change and removal. previousChildName is the key just before the child in
 * key order, or null for the first one.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /**
     * Children stay in key order here, so this is never called.
     */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
