/*
 * Stand-in for com.facebook.internal.CallbackManagerImpl (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service or account here.
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one result handler per request code; registering again for a code replaces the
 * earlier handler.
 */
public class CallbackManagerImpl implements CallbackManager {

    /**
     * Request codes of the SDK's own screens, kept above the codes the app uses for its own
     * activities.
     */
    public enum RequestCodeOffset {
        Login;

        private static final int BASE = 0xF100;

        public int toRequestCode() {
            return BASE + ordinal();
        }
    }

    /**
     * Handles the result delivered for one request code.
     */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
