// Stands in for the Kik messenger SDK's KikClient: the real one hands messages to the Kik app,
// and the Kik app isn't on this machine. Only the members KikShareActivity calls are here.
package com.lannorex.guggysdk.kik;

import android.app.Activity;
import android.util.Log;

/**
 * Sends content messages through the Kik app. With no Kik app, nothing is sent.
 */
public class KikClient {
    private static final String TAG = "KikClient";
    private static final KikClient INSTANCE = new KikClient();

    private KikClient() {
    }

    public static KikClient getInstance() {
        return INSTANCE;
    }

    /**
     * Sending always fails here: logs a warning naming the video and returns false. Nothing is
     * thrown, so the calling activity goes on and finishes.
     */
    public boolean sendKikMessage(Activity activity, KikVideoMessage message) {
        Log.w(TAG, "Kik app is not available; cannot send video " + message.getVideoUrl());
        return false;
    }
}
