package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerCompleteProfile extends DataAccessLayer {

    /**
     * Sends the first profile of a validated candidate. The reply carries the final "userId" and
     * "userIdToken". The profile goes under "data" with the same keys as a profile update.
     */
    public static JSONObject getData(String name, String taglineText, String icon) {
        JSONObject args = new JSONObject();

        try {
            args.put("candidateId", Utils.getCandidateId());
            args.put("userId", Utils.getUserId());

            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("taglineText", taglineText);
            data.put("icon", icon);
            args.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson(false, false);

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/completeprofile", args);

        return response;
    }
}
