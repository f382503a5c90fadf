/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication client).
 * It is a stand-in because firebase-auth is not served here. A successful sign-in yields one;
 * the app reads the user from FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in.
 */
public class AuthResult {

    AuthResult() {}
}
