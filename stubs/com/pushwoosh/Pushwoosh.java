/*
 * Stand-in for com.pushwoosh.Pushwoosh (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 * Registration uses the install's FirebaseInstanceId token; the app id, push token and tags are
 * kept per install in SharedPreferences "stub_pushwoosh" (TagStore), shared with PushManager.
 */
package com.pushwoosh;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pushwoosh.exception.GetTagsException;
import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;

import java.util.Map;

/**
 * The install's push registration and tags. Every callback is called on the main looper.
 */
public class Pushwoosh {

    private static Pushwoosh instance = null;

    private Pushwoosh() {}

    public static synchronized Pushwoosh getInstance() {
        if (instance == null) instance = new Pushwoosh();
        return instance;
    }

    public void setAppId(String appId) {
        TagStore.putString(TagStore.currentApplication(), TagStore.KEY_APP_ID, appId);
    }

    /**
     * Empty until setAppId is called for this install.
     */
    public String getAppId() {
        return TagStore.getString(TagStore.currentApplication(), TagStore.KEY_APP_ID);
    }

    public void setSenderId(String senderId) {
        TagStore.putString(TagStore.currentApplication(), TagStore.KEY_SENDER_ID, senderId);
    }

    /**
     * The token pushes are delivered to; empty before registration.
     */
    public String getPushToken() {
        return TagStore.getString(TagStore.currentApplication(), TagStore.KEY_PUSH_TOKEN);
    }

    /**
     * Takes the install's token as the push token; the callback gets the token, or the reason
     * there is none.
     */
    public void registerForPushNotifications(final Callback<String, RegisterForPushNotificationsException> callback) {
        Result<String, RegisterForPushNotificationsException> result;
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token == null || token.length() == 0) {
                result = Result.fromException(new RegisterForPushNotificationsException("No push token for this install"));
            } else {
                TagStore.putString(TagStore.currentApplication(), TagStore.KEY_PUSH_TOKEN, token);
                result = Result.fromData(token);
            }
        } catch (Exception e) {
            result = Result.fromException(new RegisterForPushNotificationsException(e.toString()));
        }
        deliver(callback, result);
    }

    /**
     * Adds the tags to the install's tags; a tag with a null value is removed.
     */
    public void sendTags(TagsBundle tags, final Callback<Void, PushwooshException> callback) {
        Result<Void, PushwooshException> result;
        try {
            TagStore.mergeTags(TagStore.currentApplication(), tags.getMap());
            result = Result.fromData(null);
        } catch (Exception e) {
            result = Result.fromException(new PushwooshException(e.toString()));
        }
        deliver(callback, result);
    }

    public void getTags(final Callback<TagsBundle, GetTagsException> callback) {
        Result<TagsBundle, GetTagsException> result;
        try {
            Map<String, Object> tags = TagStore.readTags(TagStore.currentApplication());
            result = Result.fromData(new TagsBundle(tags));
        } catch (Exception e) {
            result = Result.fromException(new GetTagsException(e.toString()));
        }
        deliver(callback, result);
    }

    private static <T, E extends PushwooshException> void deliver(final Callback<T, E> callback, final Result<T, E> result) {
        if (callback == null) return;
        TagStore.post(new Runnable() {
            @Override
            public void run() {
                callback.process(result);
            }
        });
    }
}
