/*
 * Stand-in for com.facebook.CallbackManager (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service or account here.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Routes activity results of login and share screens to the callbacks registered for their
 * request codes.
 */
public interface CallbackManager {

    /**
     * True when a callback was registered for requestCode and has handled the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
