/*
 * Requests deletion of the current user's account. getData posts only userId to URL_DELETE_ACCOUNT
 * and returns the JSON object HttpJson gets back.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerDeleteAccount extends DataAccessLayer {

    public static JSONObject getData() {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_DELETE_ACCOUNT, data);
    }
}
