/*
 * Posts a JSON array of user info, together with a user id, to the info-events endpoint and
 * returns the server's answer. A null array skips the request and returns an empty object.
 */
package com.nordero.chat.DataAccessLayer;

import android.content.Context;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerStoreUserInfo extends DataAccessLayer {

    public static JSONObject getData(Context context, JSONArray user) {
        JSONObject response = null;

        if (null != user) {
            JSONObject args = new JSONObject();

            try {
                args.put("userId", Utils.getUserId());
                args.put("data", user);
                // putOpt replaces the id from Utils.getUserId() with the id stored under
                // "settings"/"userId" when that is non-null. When storage returns null, putOpt
                // adds nothing and the first id remains.
                args.putOpt("userId", UtilsLocalStorage.getLocalStorageString(context, "settings", "userId", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpJson httpRequest = new HttpJson(true, false);

            response = httpRequest.getData("https://api2.chatservice.example/v4/user/infoevents", args);
        } else {
            response = new JSONObject();
        }

        return response;
    }
}
