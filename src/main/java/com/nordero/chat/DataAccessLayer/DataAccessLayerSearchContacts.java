/*
 * Sends a contact search to the server with the text, the "from" value and a Type wire string, and
 * returns the reply unchanged. Type maps each constant to its wire string both ways.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerSearchContacts extends DataAccessLayer {
    private static final String TAG = "DataAccessLayerSearchContacts";

    static public JSONObject getData(String texto, String from, Type type) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("search", texto);
            args.put("from", from);
            // type must be non-null, since getValue is called on it directly.
            args.put("type", type.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/contacts", args);

        return response;
    }

    static public enum Type {
        ALL("all"), USERS("users"), CONTACTS("contacts"), USERS_AND_CONTACTS("users_contacts");

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Reverse lookup from wire string to constant, for example "users_contacts" to
         * USERS_AND_CONTACTS. Unknown or null input returns null.
         */
        static public Type getEnum(String type) {
            for (Type enumType : Type.values()) {
                if (enumType.getValue().equals(type)) {
                    return enumType;
                }
            }

            return null;
        }
    }
}
