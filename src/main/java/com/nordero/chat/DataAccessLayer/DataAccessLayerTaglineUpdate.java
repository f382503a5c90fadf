/*
 * Sends a new tagline for the current user to the tagline endpoint with method "upsert" and
 * returns the answer. DataAccessLayerTaglineUpdateConfirm posts the same request shape with method
 * "confirm".
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerTaglineUpdate extends DataAccessLayer {
    private static final String TAG = "DataAccessLayerTaglineUpdate";

    public static JSONObject getData(String tagline) {
        JSONObject response = null;

        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            // The method field is the only difference from the confirm request sent to the same
            // endpoint.
            args.put("method", "upsert");

            JSONObject data = new JSONObject();
            data.put("tagline", tagline);
            args.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpRequest = new HttpJson();
        response = httpRequest.getData("https://apis.chatservice.example/v4/object/tagline", args);

        return response;
    }
}
