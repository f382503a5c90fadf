/*
 * Stand-in for com.pushwoosh.PushwooshFcmHelper (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 */
package com.pushwoosh;

/**
 * Hands a new FCM token to the push service.
 */
public class PushwooshFcmHelper {

    private PushwooshFcmHelper() {}

    /**
     * The token becomes the install's push token.
     */
    public static void onTokenRefresh(String token) {
        TagStore.putString(TagStore.currentApplication(), TagStore.KEY_PUSH_TOKEN, token);
    }
}
