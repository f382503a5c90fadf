package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChatAcknowledge extends DataAccessLayer {

    /**
     * Acknowledges the lines hashKeys that senderUserId sent to chatId. The state is sent as the
     * line status the sender gets back in its acknowledgment, e.g. 2 for read.
     */
    static public JSONObject getData(String chatId, String senderUserId, JSONArray hashKeys, ACK_TYPE ackType) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("chatId", chatId);
            args.put("senderUserId", senderUserId);
            args.put("hashKeys", hashKeys);
            args.put("state", ackType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/acknowledge", args);

        return response;
    }

    public enum ACK_TYPE {
        ACK_TYPE_READ(2);

        private final int value;

        ACK_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
