package com.nordero.chat.DataAccessLayer;

import android.content.Context;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerUserNew extends DataAccessLayer {

    /**
     * Registers phoneNumber as a new candidate. The reply carries "candidateId", the validation
     * method to use in "phoneValidation" and the one after it in "nextMethod".
     * phoneNumber and adId go in the body, so the request is signed with them while no SMS code
     * exists yet. A null lastFailedMethod leaves its key out. context is not read.
     */
    public static JSONObject getData(Context context, String phoneNumber, String lastFailedMethod, boolean isRetry) {
        JSONObject args = new JSONObject();

        try {
            args.put("phoneNumber", phoneNumber);
            args.put("adId", Utils.getAdId());
            args.put("lastFailedMethod", lastFailedMethod);
            args.put("isRetry", isRetry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson(false, false);

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/new", args);

        return response;
    }
}
