/*
 * Pages through channels at a map location. getData sends userId, country, city, start and limit
 * to URL_MAP_CHANNELS and returns HttpJson's reply.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerMapChannels extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /**
     * Holds the class lock for the whole request, so concurrent page loads run one at a time.
     */
    public static synchronized JSONObject getData(String country, String city, int start, int limit) {

        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("userId", UtilsUser.getUserId());
            jsonToSend.put("country", country);
            jsonToSend.put("city", city);
            jsonToSend.put("start", start);
            jsonToSend.put("limit", limit);
            // Hard-coded, so every request from this class asks for channel-type chats only.
            jsonToSend.put("chatType", "channel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_MAP_CHANNELS, jsonToSend);
    }
}
