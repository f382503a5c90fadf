package com.nordero.chat.DataAccessLayer;

import android.content.Context;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerReferrer extends DataAccessLayer {

    /**
     * Sends the install referrer parameters (utm_source, utm_medium, ...) under "referrer". It is
     * sent right after registration too, so candidateId goes along with userId. context is not
     * read.
     */
    static public JSONObject getData(Context context, JSONObject referrer) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("candidateId", Utils.getCandidateId());
            args.put("referrer", referrer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson(false, false);

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/referrer", args);

        return response;
    }
}
