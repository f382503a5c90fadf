package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatUpdate extends DataAccessLayer {

    /**
     * Applies one change to chatId. data holds the values the method works on, e.g. [name] for
     * UPDATE_NAME or the user ids for UPDATE_ADD_USERS. The reply carries "isLimitReached" and
     * the group info fields used for the push to myself.
     */
    static public JSONObject getData(String chatId, ChatUpdateMethod method, JSONArray data) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("chatId", chatId);
            args.put("method", method.getValue());
            args.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/update", args);

        return response;
    }

    public enum ChatUpdateMethod {
        UPDATE_NAME("updateName"),
        UPDATE_ICON("updateIcon"),
        UPDATE_ADD_USERS("addUsers"),
        /**
         * Users or feeds the user picked, as opposed to UPDATE_ADD_USERS_AUTO for feeds the app
         * adds to the stream by itself.
         */
        UPDATE_ADD_USERS_MANUAL("addUsersManual"),
        UPDATE_ADD_USERS_AUTO("addUsersAuto"),
        UPDATE_REMOVE_USER("removeUser"),
        UPDATE_ADD_ADMIN("addAdmin"),
        UPDATE_REMOVE_ADMIN("removeAdmin"),
        /**
         * data is one object {name, icon, description, tags, convert}.
         */
        UPDATE_PUBLIC_GROUP_DETAILS("updatePublicGroupDetails"),
        UPDATE_REVOKE_CHAT_INVITE_LINK("revokeChatInviteLink");

        private final String value;

        ChatUpdateMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
