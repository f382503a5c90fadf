/*
 * Loads a further page of public groups. getData sends userId, chatType, name, fromChatId,
 * fromName, start and limit to URL_PUBLIC_GROUPS_MORE and returns HttpJson's JSON reply.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads more public groups of a chat type, paged from a given chat
 */

public class DataAccessLayerPublicGroupsMore extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(String chatType, String name, String fromChatId, String fromName,
                                                  int start, int limit) {

        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("userId", UtilsUser.getUserId());
            // Taken as a plain string rather than the ChatType enum, so any value is sent
            // unchecked. ChatType.getValue() gives "closedGroup" or "channel".
            jsonToSend.put("chatType", chatType);
            jsonToSend.put("name", name);
            // A null fromChatId or fromName drops out of the body, because JSONObject.put removes
            // a key when given null.
            jsonToSend.put("fromChatId", fromChatId);
            jsonToSend.put("fromName", fromName);
            jsonToSend.put("start", start);
            jsonToSend.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_PUBLIC_GROUPS_MORE, jsonToSend);
    }
}
