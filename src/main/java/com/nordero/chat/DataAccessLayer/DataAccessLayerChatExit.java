package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatExit extends DataAccessLayer {

    static public JSONObject getData(String chatId) {
        return getData(chatId, true);
    }

    /**
     * Leaves the group chatId. With isNotifyMembers false the other members get no leave message.
     * The reply carries the group info fields used for the push to myself.
     */
    static public JSONObject getData(String chatId, boolean isNotifyMembers) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("chatId", chatId);
            args.put("isNotifyMembers", isNotifyMembers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/exit", args);

        return response;
    }
}
