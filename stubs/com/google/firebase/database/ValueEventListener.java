/*
 * Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database
 * client). It is a stand-in because firebase-database is not served here; the local database
 * calls it on the main looper.
 */
package com.google.firebase.database;

/**
 * Told the whole value at a location: once when attached, then after each change.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
