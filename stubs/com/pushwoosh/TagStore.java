/*
 * Part of the stand-in for the Pushwoosh push SDK (com.pushwoosh, versions 4 and 5).
 * It is a stand-in because the served 4.x needs GCM, which is not served, the 5.x API used here is
 * not served, and the Pushwoosh servers are out of reach. This class plays the server's part for
 * this install: the tags, app id and push token live in the app's SharedPreferences
 * "stub_pushwoosh".
 */
package com.pushwoosh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The install's tags and registration. Tag values are kept as JSON: strings, booleans, numbers
 * and lists; dates are kept as "yyyy-MM-dd HH:mm" text.
 */
final class TagStore {

    static final String PREFERENCES = "stub_pushwoosh";
    static final String KEY_TAGS = "tags";
    static final String KEY_APP_ID = "app_id";
    static final String KEY_SENDER_ID = "sender_id";
    static final String KEY_PUSH_TOKEN = "push_token";

    private TagStore() {}

    static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application != null) return (Context) application;
        } catch (Exception e) {
            throw new IllegalStateException("No running application to keep push data in", e);
        }
        throw new IllegalStateException("No running application to keep push data in");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    /**
     * The stored tags; lists come back as List objects.
     */
    static synchronized Map<String, Object> readTags(Context context) throws Exception {
        Map<String, Object> tags = new HashMap<>();
        JSONObject stored = new JSONObject(preferences(context).getString(KEY_TAGS, "{}"));
        Iterator<String> keys = stored.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            tags.put(key, fromJson(stored.get(key)));
        }
        return tags;
    }

    /**
     * Adds the given tags to the stored ones, replacing tags of the same name. A null value
     * removes the tag.
     */
    static synchronized void mergeTags(Context context, Map<String, ?> tags) throws Exception {
        JSONObject stored = new JSONObject(preferences(context).getString(KEY_TAGS, "{}"));
        for (Map.Entry<String, ?> entry : tags.entrySet()) {
            Object value = toJson(entry.getValue());
            if (value == null) {
                stored.remove(entry.getKey());
            } else {
                stored.put(entry.getKey(), value);
            }
        }
        preferences(context).edit().putString(KEY_TAGS, stored.toString()).commit();
    }

    private static Object toJson(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format((Date) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) array.put(toJson(item));
            return array;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray array = new JSONArray();
            for (int i = 0; i < source.length(); i++) array.put(toJson(source.opt(i)));
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) array.put(toJson(item));
            return array;
        }
        if (value instanceof Boolean || value instanceof Number || value instanceof String) return value;
        return value.toString();
    }

    private static Object fromJson(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.opt(i)));
            return list;
        }
        return value;
    }

    /**
     * Callbacks reach the app on the main looper, as from a network reply.
     */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
