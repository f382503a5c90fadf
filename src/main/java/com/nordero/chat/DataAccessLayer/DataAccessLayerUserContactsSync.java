/*
 * Sends the given contacts object under "contacts", with the current user id, to the contact-sync
 * endpoint and returns the server's answer unchanged.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerUserContactsSync extends DataAccessLayer {

    private static final String TAG = "DataAccessLayerUserContactsSync";

    public static JSONObject getData(JSONObject contacts) {
        JSONObject response = null;

        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            // If a put throws, the error is printed and the request below still goes out, possibly
            // without this key.
            args.put("contacts", contacts);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpRequest = new HttpJson(false, false);
        response = httpRequest.getData("https://apis.chatservice.example/v4/user/contactssync", args);

        return response;
    }
}
