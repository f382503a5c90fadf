/*
 * Loads the user's feed list: it sends userId alone to URL_FEED_LIST and returns HttpJson's JSON
 * reply without inspecting it.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerFeeds extends DataAccessLayer {

    public static JSONObject getData() {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_FEED_LIST, data);
    }
}
