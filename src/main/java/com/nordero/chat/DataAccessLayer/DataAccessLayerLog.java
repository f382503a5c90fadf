package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.BuildConfig;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerLog extends DataAccessLayer {

    /**
     * Stores one tracking event in the log database. Null appId, initBy or extra leave their keys
     * out. Restarts are off, so a failed log never restarts the app.
     */
    static public JSONObject getData(String action, String appId, boolean value, String initBy, JSONObject extra) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("action", action);
            args.put("appId", appId);
            args.put("value", value);
            args.put("initBy", initBy);
            args.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson(false, false);

        JSONObject response = httpJson.getData(BuildConfig.URL_LOG, args);

        return response;
    }
}
