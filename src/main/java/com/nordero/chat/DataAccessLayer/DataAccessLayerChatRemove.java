package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatRemove extends DataAccessLayer {

    /**
     * Removes chatId from the user's chat list on the server. Callers delete the local data
     * themselves and do not read the reply.
     */
    static public JSONObject getData(String chatId) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("chatId", chatId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/remove", args);

        return response;
    }
}
