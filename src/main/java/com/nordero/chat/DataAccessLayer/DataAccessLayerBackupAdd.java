package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerBackupAdd extends DataAccessLayer {

    /**
     * Records the Google account that holds the user's chat backup, so a later verify can report
     * "isBackupExist".
     */
    static public JSONObject getData(String accountName) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("accountName", accountName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson(false, false);

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/backupadd", args);

        return response;
    }
}
