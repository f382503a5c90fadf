/*
 * Joins the current user to a chat by its token. getData builds a body of userId, chatToken and
 * joinBy, then returns the JSON object HttpJson gets back from URL_CHAT_JOIN.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatJoin extends DataAccessLayer{

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(String chatToken, String joinBy){
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            data.put("chatToken", chatToken);
            data.put("joinBy", joinBy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_CHAT_JOIN, data);
    }
}
