/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database client).
 * It is a stand-in because firebase-database is not served here. The local database has no
 * security rules, so no listener is ever cancelled and none of these is created; the type is
 * needed by the onCancelled callbacks.
 */
package com.google.firebase.database;

/**
 * Why a listener was cancelled.
 */
public class DatabaseError {

    private DatabaseError() {}
}
