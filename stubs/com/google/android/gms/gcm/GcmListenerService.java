/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Play services GCM client).
 * It is a stand-in because play-services-gcm and Firebase Cloud Messaging are not served, and the
 * real class gets its messages from the Google Play services app, which is not here. This one is
 * a plain service base class: a message comes either as the extras of a started intent or from
 * the push delivery stand-in (standin.PushDelivery), which creates the service itself because
 * Robolectric does not run services started with startService.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of the app's service that receives push data messages.
 */
public abstract class GcmListenerService extends Service {

    /**
     * Called with the sender and the message's data, one String value per key. The real client
     * calls it on a worker thread.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    /**
     * Hands the intent's extras to onMessageReceived, "from" apart as the sender, then stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data == null) data = new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * For the push delivery stand-in, which creates the service itself: attaches the app context
     * and runs onCreate, as the framework does for a started service. Public because the stand-in
     * lives in another package; the real class has no such method.
     */
    public void attachForDelivery(Context context) {
        attachBaseContext(context);
        onCreate();
    }
}
