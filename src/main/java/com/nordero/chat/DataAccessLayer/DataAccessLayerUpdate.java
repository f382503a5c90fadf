/*
 * Posts a user object under "data", together with the current user id, to the user-update endpoint
 * and returns the answer unchanged.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerUpdate extends DataAccessLayer {

    public static JSONObject getData(JSONObject user) {

        JSONObject response = null;

        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            // A JSONException here still leads to the request being sent, with whatever keys were
            // added before it.
            args.put("data", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpRequest = new HttpJson();
        response = httpRequest.getData("https://apis.chatservice.example/v4/user/update", args);

        return response;
    }
}
