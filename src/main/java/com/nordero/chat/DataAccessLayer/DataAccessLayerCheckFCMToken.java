/*
 * Asks the server to check the current user's FCM token: it sends only userId to
 * URL_CHECK_FCM_TOKEN and returns HttpJson's JSON reply unchanged.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vérifier jeton fcm
 */
public class DataAccessLayerCheckFCMToken extends DataAccessLayer {

    public static JSONObject getData() {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson(false, false).getData(URL_CHECK_FCM_TOKEN, data);
    }
}
