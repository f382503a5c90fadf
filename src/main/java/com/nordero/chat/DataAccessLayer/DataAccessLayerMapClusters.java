/*
 * Requests map clusters for a zoom level. getData sends userId, the zoom string and the zoomList
 * array to URL_MAP_CLUSTERS and returns the JSON object HttpJson yields.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerMapClusters extends DataAccessLayer {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static synchronized JSONObject getData(String zoom, JSONArray zoomList) {
        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("userId", UtilsUser.getUserId());
            jsonToSend.put("zoom", zoom);
            // A null zoomList is dropped from the body, because JSONObject.put removes the key
            // when given a null value.
            jsonToSend.put("zoomList", zoomList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_MAP_CLUSTERS, jsonToSend);
    }
}
