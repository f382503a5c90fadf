/*
 * Asks the server to invite phone contacts into a chat. getData puts the current user id, chatId,
 * the phoneNumbers array and initiatedBy into one JSON body, then returns whatever HttpJson
 * returns for URL_CHAT_INVITE_CONTACTS.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatInviteContacts extends DataAccessLayer {

    /**
     * The anonymous Object's enclosing class is this class, so the tag is always the simple name
     * of the class that holds this line, even when the line is copied elsewhere.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /**
     * Synchronized on the class, so two threads inviting at once send their requests one after the
     * other.
     */
    public static synchronized JSONObject getData(String chatId, JSONArray phoneNumbers, String initiatedBy) {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            data.put("chatId", chatId);
            data.put("phoneNumbers", phoneNumbers);
            data.put("initiatedBy", initiatedBy);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson(false, false).getData(URL_CHAT_INVITE_CONTACTS, data);
    }

}
