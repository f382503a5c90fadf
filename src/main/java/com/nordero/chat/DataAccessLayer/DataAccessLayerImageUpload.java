/*
 * Uploads a bitmap in two steps. It asks the server for an upload URL for the given index, then
 * PUTs the bitmap there. The result is a status object built locally, and on success it carries
 * the "urlIcon" value from the first reply as "url".
 */
package com.nordero.chat.DataAccessLayer;

import android.graphics.Bitmap;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Http.HttpPut;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerImageUpload extends DataAccessLayer {
    private static final String TAG = "DataAccessLayerImageUpload";

    static public JSONObject getData(int index, Bitmap bitmap) {
        JSONObject argsGetImageUrl = new JSONObject();

        String candidateId             = Utils.getCandidateId();
        String userId                  = Utils.getUserId();
        JSONObject response            = null;

        try {
            // A candidate id takes precedence over the user id. With neither set, error -1 is
            // returned before any network call.
            if (candidateId.length() > 0) {
                argsGetImageUrl.put("candidateId", candidateId);
            } else if (userId.length() > 0) {
                argsGetImageUrl.put("userId", userId);
            } else {
                response = UtilsJSON.createJSONObject("{\"status\":{\"error\":-1,\"message\":\"no userId or candidateId\"}}");

                return response;
            }

            argsGetImageUrl.put("method", "getUrl");
            // The index is sent as a string, for example "2" rather than 2.
            argsGetImageUrl.put("index", "" + index);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject responseGetImageUrl = httpJson.getData("https://apis.chatservice.example/v4/upload/image", argsGetImageUrl);

        // A null reply or a nonzero status.error stops the upload before any bitmap data is sent.
        if ( (responseGetImageUrl  == null) || (responseGetImageUrl.optJSONObject("status").optInt("error") != 0) ) {
            response = UtilsJSON.createJSONObject("{\"status\":{\"error\":-1,\"message\":\"error getting image url\"}}");

            return response;
        }

        String url = responseGetImageUrl.optString("url");
        String urlIcon = responseGetImageUrl.optString("urlIcon");

        // put image to constructed url
        HttpPut httpPut = new HttpPut();

        JSONObject responsePutImage = httpPut.getData(url, bitmap, null);

        if ( (responsePutImage  != null) && (responsePutImage.optJSONObject("status").optInt("error") == 0) ) {
            // The URL returned to the caller is urlIcon, not the PUT target.
            response = UtilsJSON.createJSONObject("{\"status\":{\"error\":0,\"message\":\"Ok\"},\"url\":\"" + urlIcon + "\"}");
        } else {
            response = UtilsJSON.createJSONObject("{\"status\":{\"error\":-1,\"message\":\"error putting image\"}}");
        }

        return response;
    }
}
