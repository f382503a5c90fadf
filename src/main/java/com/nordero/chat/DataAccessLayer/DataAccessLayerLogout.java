/*
 * Sends a logout request carrying the current user id and returns the server's JSON reply
 * unchanged.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerLogout extends DataAccessLayer {
    static public JSONObject getData() {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/logout", args);

        return response;
    }
}
