/*
 * Posts the current user's id as {"userId": id} to the user info-event ping endpoint and returns
 * the client's parsed reply.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerUserInfoPing extends DataAccessLayer {
    public DataAccessLayerUserInfoPing() {
    }

    public static JSONObject getData() {
        JSONObject otherData = new JSONObject();
        JSONObject data = new JSONObject();
        // If the put fails, the trace is printed and the ping still goes out with an empty body.
        try {
            data.put("userId",Utils.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson http = new HttpJson(false,false);
        String url = "http://api2.chat-backend.example/v4/user/infoeventping";
        otherData = http.getData(url,data);

        return otherData;
    }




}
