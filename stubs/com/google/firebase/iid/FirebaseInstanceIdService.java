/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID client).
 * It is a stand-in because that class is not served; here it is a plain service base class
 * whose onTokenRefresh() the app overrides.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's service that handles a new instance id token.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the install's token has changed; the subclass fetches the new one.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
