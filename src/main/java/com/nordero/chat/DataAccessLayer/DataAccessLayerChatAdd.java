package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatAdd extends DataAccessLayer {

    /**
     * Sends one message line to chatId. hashKey is the key the line has locally, so the server's
     * acknowledgments can find it. Restarts are off: a reply without "status" is returned to
     * ActivityChat.processChatAddResponse, which reads it as an http error.
     */
    static public JSONObject getData(String chatId, String message, JSONObject media, String hashKey) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("chatId", chatId);
            args.put("message", message);
            args.put("media", media);
            args.put("hashKey", hashKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson(false, false);

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/add", args);

        return response;
    }
}
