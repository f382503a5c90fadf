/*
 * Requests last-seen map data. getData posts userId and a lastSeenAt flag to URL_MAP_LAST_SEEN and
 * returns the JSON object HttpJson gives back.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerMapLastSeen extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(boolean forceTestUser) {

        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("userId", UtilsUser.getUserId());
            // Always sent as true, and the body carries no other filter.
            jsonToSend.put("lastSeenAt", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_MAP_LAST_SEEN, jsonToSend);
    }
}
