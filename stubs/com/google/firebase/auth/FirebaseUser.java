/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication client).
 * It is a stand-in because firebase-auth is not served here; FirebaseAuth makes one when a
 * custom token is accepted.
 */
package com.google.firebase.auth;

/**
 * The signed-in user, known by the uid carried in the custom token.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
