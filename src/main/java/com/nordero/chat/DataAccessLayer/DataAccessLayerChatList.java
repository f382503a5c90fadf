package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatList extends DataAccessLayer {

    static public JSONObject getData() {
        return getData(null);
    }

    /**
     * Reads the user's chats from the server, to seed the local chat list. phoneNumbers are the
     * normalized top call-log numbers, from which the reply suggests "users" and "contacts". A
     * null phoneNumbers leaves its key out.
     */
    static public JSONObject getData(JSONArray phoneNumbers) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("phoneNumbers", phoneNumbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/list", args);

        return response;
    }
}
