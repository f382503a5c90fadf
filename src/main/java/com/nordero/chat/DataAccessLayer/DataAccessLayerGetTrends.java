package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerGetTrends extends DataAccessLayer {

    /**
     * Reads the trending tab of a country (ISO code): "main" categories, "buttons", and the
     * "regions", "global" and "country" choices.
     */
    static public JSONObject getData(String countryCode) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("countryCode", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/trends/get", args);

        return response;
    }
}
