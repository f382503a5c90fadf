/*
 * Pages through users at a map location. getData sends userId, country, city, start and limit to
 * URL_MAP_USERS and returns HttpJson's reply.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerMapUsers extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(String country, String city, int start, int limit) {

        JSONObject jsonToSend = new JSONObject();
        try {
            // This is the same body as the map channel request, but without a chatType key.
            jsonToSend.put("userId", UtilsUser.getUserId());
            jsonToSend.put("country", country);
            jsonToSend.put("city", city);
            jsonToSend.put("start", start);
            jsonToSend.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_MAP_USERS, jsonToSend);
    }
}
