/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID client).
 * It is a stand-in because the real client registers with Google's servers through the Google
 * Play services app, neither of which is here. This one makes a random id and token per install
 * and keeps them in the app's SharedPreferences "stub_instance_id"; the push stand-ins deliver to
 * that token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The install's id and push token. Both stay the same until deleteInstanceId().
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "stub_instance_id";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance = null;
    private static final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId() {}

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /**
     * The running application, found through the framework on each use.
     */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application != null) return (Context) application;
        } catch (Exception e) {
            throw new IllegalStateException("No running application to keep the instance id in", e);
        }
        throw new IllegalStateException("No running application to keep the instance id in");
    }

    private SharedPreferences preferences() {
        return currentApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * The install's id, made on first use.
     */
    public synchronized String getId() {
        String id = preferences().getString(KEY_ID, null);
        if (id == null) {
            id = randomHex(8);
            preferences().edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /**
     * The install's push token, made on first use. It starts with the install's id.
     */
    public synchronized String getToken() {
        String token = preferences().getString(KEY_TOKEN, null);
        if (token == null) {
            token = getId() + ":" + randomHex(32);
            preferences().edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /**
     * One token serves every sender and scope of the install.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken();
    }

    /**
     * Forgets the id and the token; the next call makes new ones.
     */
    public synchronized void deleteInstanceId() throws IOException {
        preferences().edit().remove(KEY_ID).remove(KEY_TOKEN).commit();
    }
}
