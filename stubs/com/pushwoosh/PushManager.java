/*
 * Stand-in for com.pushwoosh.PushManager (Pushwoosh push SDK 4).
 * It is a stand-in because the served 4.x needs GCM, which is not served, and the Pushwoosh
 * servers are out of reach. Registration uses the install's FirebaseInstanceId token and tags are
 * kept per install (TagStore, SharedPreferences "stub_pushwoosh").
 */
package com.pushwoosh;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

/**
 * Registers the install for pushes and keeps its tags.
 */
public class PushManager {

    static final String REGISTER_ACTION_SUFFIX = ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION";

    /**
     * Told the install's tags, or why they could not be read.
     */
    public interface GetTagsListener {
        void onTagsReceived(Map<String, Object> tags);

        void onError(Exception e);
    }

    /**
     * Told whether the tags were stored.
     */
    public interface SendTagsListener {
        void onTagsSent();

        void onError(Exception e);
    }

    private static PushManager instance = null;

    private Context context;

    private PushManager() {}

    /**
     * The manager works with the application of the latest context given here.
     */
    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) instance = new PushManager();
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Nothing needs setting up locally before registration.
     */
    public void onStartup(Context context) {
    }

    /**
     * Takes the install's token as the push token and broadcasts the outcome to the package's
     * "<package>.com.pushwoosh.REGISTER_BROAD_CAST_ACTION" receivers: REGISTER_EVENT holds the
     * token, REGISTER_ERROR_EVENT the error text.
     */
    public void registerForPushNotifications() {
        Intent intent = new Intent(context.getPackageName() + REGISTER_ACTION_SUFFIX);
        intent.setPackage(context.getPackageName());
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token == null || token.length() == 0) throw new IllegalStateException("No push token for this install");
            TagStore.putString(context, TagStore.KEY_PUSH_TOKEN, token);
            intent.putExtra("REGISTER_EVENT", token);
        } catch (Exception e) {
            intent.putExtra("REGISTER_ERROR_EVENT", e.toString());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Stores the tags on the calling thread; a listener is told the outcome on the main looper.
     * Date values are kept as "yyyy-MM-dd HH:mm" text.
     */
    public static void sendTags(Context context, Map<String, Object> tags, final SendTagsListener listener) {
        Exception error = null;
        try {
            TagStore.mergeTags(context, tags);
        } catch (Exception e) {
            error = e;
        }
        if (listener == null) return;
        final Exception result = error;
        TagStore.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    listener.onTagsSent();
                } else {
                    listener.onError(result);
                }
            }
        });
    }

    /**
     * Reads the install's tags; the listener is told on the main looper.
     */
    public static void getTagsAsync(Context context, final GetTagsListener listener) {
        Map<String, Object> tags = null;
        Exception error = null;
        try {
            tags = TagStore.readTags(context);
        } catch (Exception e) {
            error = e;
        }
        final Map<String, Object> result = tags;
        final Exception failure = error;
        TagStore.post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onTagsReceived(result);
                } else {
                    listener.onError(failure);
                }
            }
        });
    }
}
