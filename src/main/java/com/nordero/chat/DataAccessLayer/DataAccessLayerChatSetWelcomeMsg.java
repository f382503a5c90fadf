/*
 * Sets a chat's welcome message. getData sends userId, chatId and msg to URL_CHAT_SET_WELCOME_MSG
 * through HttpJson and returns the JSON reply as HttpJson gives it.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatSetWelcomeMsg extends DataAccessLayer{

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(String chatId, String msg){
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            data.put("chatId", chatId);
            // A null msg leaves the key out of the body, because JSONObject.put with a null value
            // removes the mapping instead of storing it.
            data.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_CHAT_SET_WELCOME_MSG, data);
    }
}
