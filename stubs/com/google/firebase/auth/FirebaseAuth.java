/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication client).
 * It is a stand-in because firebase-auth is not served and Google's servers are out of reach
 * here. Custom tokens are checked locally: a token minted by the backend stand-in has the form
 * "<uid>.<signature>", where the signature is the hex HMAC-SHA256 of the uid keyed with the
 * system property "stub.firebase.secret" (checked only when that property is set).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the app in with the custom token from its backend. The signed-in user lasts for the
 * life of the process.
 */
public class FirebaseAuth {

    static final String SECRET_PROPERTY = "stub.firebase.secret";

    private static FirebaseAuth instance = null;

    private FirebaseUser currentUser = null;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /**
     * Null until a sign-in succeeds.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The task completes through the main looper. On success the token's uid becomes the current
     * user; a malformed token or a wrong signature fails the task and leaves the user as it was.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Exception error = null;
        String uid = null;
        int dot = token == null ? -1 : token.lastIndexOf('.');
        if (dot <= 0 || dot == token.length() - 1) {
            error = new IllegalArgumentException("The custom token is not of the form <uid>.<signature>");
        } else {
            uid = token.substring(0, dot);
            String secret = System.getProperty(SECRET_PROPERTY);
            if (secret != null) {
                try {
                    String expected = hmacHex(uid, secret);
                    String given = token.substring(dot + 1).toLowerCase();
                    if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
                        error = new SecurityException("The custom token's signature does not match");
                    }
                } catch (Exception e) {
                    error = e;
                }
            }
        }
        if (error == null) {
            synchronized (this) {
                currentUser = new FirebaseUser(uid);
            }
            source.setResult(new AuthResult());
        } else {
            source.setException(error);
        }
        return source.getTask();
    }

    private static String hmacHex(String uid, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal(uid.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
