/*
 * Stand-in for push delivery: what Firebase Cloud Messaging and the Google Play services app do
 * between the chat server and the app's push service (the manifest's service for action
 * com.google.android.c2dm.intent.RECEIVE). It is a stand-in because neither is here. The stand-in
 * chat server calls deliver() with a member's push token and the message's data. A push for this
 * install's token (the one the FirebaseInstanceId stand-in hands out) is delivered to the push
 * service on the main looper; a push for another install's token is kept in a small list instead.
 * Robolectric does not run services started with startService, so delivery creates the service
 * itself.
 */
package standin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers the chat server's push data messages to this install's push service.
 */
public class PushDelivery {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * How many pushes for other installs are kept; older ones are forgotten first.
     */
    private static final int MAX_DROPPED = 100;

    private static final List<DroppedPush> dropped = new ArrayList<DroppedPush>();

    /**
     * A push whose token is not this install's.
     */
    public static class DroppedPush {
        public final String token;
        public final Map<String, String> data;

        DroppedPush(String token, Map<String, String> data) {
            this.token = token;
            this.data = data;
        }
    }

    /**
     * Delivers data to the push service if token is this install's token, else keeps it in the
     * dropped list. The service is created, attached to the app and called on the main looper;
     * "from" is the app's sender id (R.string.gcm_defaultSenderId).
     */
    public static void deliver(String token, Map<String, String> data) {
        final Context context = ActivityThread.currentApplication();
        if (context == null) {
            throw new IllegalStateException("No running application to deliver the push to");
        }

        if (token == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) {
            synchronized (dropped) {
                dropped.add(new DroppedPush(token, Collections.unmodifiableMap(new HashMap<String, String>(data))));
                if (dropped.size() > MAX_DROPPED) dropped.remove(0);
            }
            return;
        }

        final Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        int senderIdResource = context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
        final String from = (senderIdResource != 0) ? context.getString(senderIdResource) : null;

        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            throw new IllegalStateException("No service for " + ACTION_RECEIVE + " in " + context.getPackageName());
        }
        final String serviceName = services.get(0).serviceInfo.name;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GcmListenerService service;
                try {
                    service = (GcmListenerService) Class.forName(serviceName, true, context.getClassLoader()).newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot create the push service " + serviceName, e);
                }
                service.attachForDelivery(context);
                service.onMessageReceived(from, bundle);
                service.onDestroy();
            }
        });
    }

    /**
     * The pushes for other installs' tokens, oldest first.
     */
    public static List<DroppedPush> getDropped() {
        synchronized (dropped) {
            return new ArrayList<DroppedPush>(dropped);
        }
    }

    public static void clearDropped() {
        synchronized (dropped) {
            dropped.clear();
        }
    }
}
