/*
 * Queries trend information for feeds through three getData overloads. All of them post to
 * URL_GET_TRENDS_INFO with the current userId. One looks up named trends in a single feed. The
 * other two page through trends by start and limit, for one feed id or for an array of them.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerGetTrendsInfo extends DataAccessLayer {

    public static JSONObject getData(String feedId, String trendingNames) {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            data.put("feedId", feedId);
            // Sent under the key "trendingName". The string is passed on as it is, without
            // splitting.
            data.put("trendingName", trendingNames);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_GET_TRENDS_INFO, data);
    }

    /**
     * start and limit are put as JSON numbers, so a call with 0 and 20 sends "start":0,"limit":20.
     */
    public static JSONObject getData(String feedId, int start, int limit) {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            data.put("feedId", feedId);
            data.put("start", start);
            data.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_GET_TRENDS_INFO, data);
    }

    public static JSONObject getData(JSONArray feedIds, int start, int limit) {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            // The array goes under the same "feedId" key that the single-feed overload uses. The
            // body differs only in that feedId holds an array, for example ["a","b"] instead of
            // "a".
            data.put("feedId", feedIds);
            data.put("start", start);
            data.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_GET_TRENDS_INFO, data);
    }
}
