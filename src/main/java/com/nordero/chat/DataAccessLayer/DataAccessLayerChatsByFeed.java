/*
 * Fetches the chats of one feed and reduces the reply to a JSONArray. The body carries userId and
 * feedId, built as key/value pairs by UtilsJSON, and the "chats" array is pulled out of the
 * response.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe pour récupérer les channels d'un flux
 */

public class DataAccessLayerChatsByFeed extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static JSONArray getData(String feedId) {
        JSONObject jsonToSend = UtilsJSON.createJSONObjectFromList("userId", UtilsUser.getUserId(),
                "feedId", feedId);
        JSONObject response = new HttpJson(false, false).getData(URL_GET_CHATS_BY_FEED, jsonToSend);
        // The result is never null. A null response keeps this empty array, and a reply with no
        // array under "chats" gets a new empty one, so callers can iterate without checks.
        JSONArray chatsJson = new JSONArray();
        if (response != null) {
            chatsJson = response.optJSONArray("chats");
            if (chatsJson == null) {
                chatsJson = new JSONArray();
            }
        }
        return chatsJson;
    }
}
