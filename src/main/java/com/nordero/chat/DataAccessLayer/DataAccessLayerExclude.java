/*
 * Posts an exclusion list to the server and returns its JSON reply unchanged. Each given user id
 * becomes one {userId, app, type} entry, all sharing the same app and type, under "data" next to
 * the current user's id.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerExclude extends DataAccessLayer {
    /**
     * Class-wide synchronized, so only one exclude request from this class runs at a time.
     */
    synchronized static public JSONObject getData(JSONArray users, String app, String type) {

        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());

            JSONArray data = new JSONArray();

            for (int iPosition = 0; iPosition < users.length(); iPosition ++) {
                String userId = users.optString(iPosition);

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("userId", userId);
                jsonObject.put("app", app);
                jsonObject.put("type", type);

                data.put(jsonObject);
            }

            args.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/exclude", args);

        return response;
    }
}
