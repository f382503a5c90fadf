/*
 * Lists feeds for a map location: it posts userId, country and city to URL_MAP_FEEDS and returns
 * HttpJson's JSON reply.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerMapFeeds extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /**
     * Synchronized on the class, so calls from different threads do not overlap.
     */
    public static synchronized JSONObject getData(String country, String city) {

        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("userId", UtilsUser.getUserId());
            jsonToSend.put("country", country);
            jsonToSend.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_MAP_FEEDS, jsonToSend);
    }
}
