/*
 * Fetches a chat's history, where Type decides whether the chat is named by its id or by its
 * token. The chosen constant's value becomes the JSON key that carries id.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerGetChatHistory extends DataAccessLayer {

    public static JSONObject getData(Type type, String id) {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            // The key comes from the enum. For example, CHATTOKEN with id "x" gives {userId,
            // "chatToken": "x"}. A null type throws before any request is made.
            data.put(type.getValue(), id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_GET_CHAT_HISTORY, data);
    }

    public enum Type {

        CHATID("chatId"),
        CHATTOKEN("chatToken");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
