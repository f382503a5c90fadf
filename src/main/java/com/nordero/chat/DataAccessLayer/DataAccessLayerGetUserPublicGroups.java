/*
 * Fetches the public groups of a list of users. getData sends the current userId plus the given
 * ids under "users" to URL_GET_USER_PUBLIC_GROUPS and returns HttpJson's JSON reply.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On va récupérer les groupes publics des utilisateurs
 */
public class DataAccessLayerGetUserPublicGroups extends DataAccessLayer {

    public static JSONObject getData(JSONArray userIds) {

        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            data.put("users", userIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_GET_USER_PUBLIC_GROUPS, data);
    }
}
