/*
 * Lists public groups of one chat type. getData sends userId and the type's string to
 * URL_PUBLIC_GROUPS. ChatType maps each constant to that string and back.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * public groups (chatType: ["closedGroup", "channel"])
 */

public class DataAccessLayerPublicGroups extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(ChatType chatType) {

        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("userId", UtilsUser.getUserId());
            // chatType must not be null: getValue would throw a NullPointerException that the
            // JSONException handler does not catch.
            jsonToSend.put("chatType", chatType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_PUBLIC_GROUPS, jsonToSend);
    }

    public enum ChatType {

        GROUP("closedGroup"),
        CHANNEL("channel");

        private final String value;

        ChatType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Linear search over the constants that compares strings exactly. "closedGroup" returns
         * GROUP, while "group", a differently cased string or null returns null, so callers must
         * check the result.
         */
        public static ChatType getEnum(String value) {
            for (ChatType chatType : values()) {
                if (chatType.getValue().equals(value)) {
                    return chatType;
                }
            }
            return null;
        }
    }
}
