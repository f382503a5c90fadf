package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatCreate extends DataAccessLayer {

    /**
     * Creates a chat of chatType with the given user ids. The reply carries "chatId", and for
     * groups the group info fields used for the push to myself.
     */
    static public JSONObject getData(ChatType chatType, JSONArray users, String name, String icon) {
        return getData(chatType.getStringValue(), users, name, icon, null, null, null);
    }

    /**
     * chatType is the wire string, e.g. "stream". A null argument leaves its key out of the body.
     */
    static public JSONObject getData(String chatType, JSONArray users, String name, String icon, String chatCreateType, JSONObject privacySettings, String description) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("chatType", chatType);
            args.put("users", users);
            args.put("name", name);
            args.put("icon", icon);
            args.put("chatCreateType", chatCreateType);
            args.put("privacySettings", privacySettings);
            args.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/create", args);

        return response;
    }

    public enum ChatType {
        PRIVATE_MESSAGE("pm"),
        CLOSED_GROUP("closedGroup"),
        PUBLIC_GROUP("publicGroup"),
        SHARE_OPTIONS("share");

        private final String stringValue;

        ChatType(String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * The wire string, as found in a chat's "chatType".
         */
        public String getStringValue() {
            return stringValue;
        }

        /**
         * Looks up by wire string. Returns null for an unknown or null value, e.g. "channel".
         */
        public static ChatType getEnum(String value) {
            for (ChatType chatType : values()) {
                if (chatType.getStringValue().equals(value)) {
                    return chatType;
                }
            }
            return null;
        }
    }
}
