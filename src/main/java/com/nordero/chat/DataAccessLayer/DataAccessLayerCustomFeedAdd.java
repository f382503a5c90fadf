/*
 * Registers a custom feed from a URL. getData sends userId, the url and the provider's string to
 * URL_CUSTOM_FEED_ADD. Provider maps each supported source to the lowercase string the request
 * carries, so OTHER is sent as "other".
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerCustomFeedAdd extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(String url, Provider provider) {

        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            data.put("url", url);
            // provider must not be null: getValue would throw a NullPointerException here, and the
            // JSONException handler does not catch it.
            data.put("provider", provider.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson(false, false).getData(URL_CUSTOM_FEED_ADD, data);
    }

    public enum Provider {

        YOUTUBE("youtube"),
        TWITTER("twitter"),
        INSTAGRAM("instagram"),
        OTHER("other");

        private final String value;

        Provider(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
