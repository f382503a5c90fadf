/*
 * Runs a user search on the server. The text, the app's current language from Globals.language,
 * autoComplete set to false, and start and limit are nested under "search" beside the current
 * user's id. The reply is returned unchanged.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerSearchUsers extends DataAccessLayer {
    static public JSONObject getData(String text, int iStart, int iLimit) {
        JSONObject argsSearch = new JSONObject();

        try {
            argsSearch.put("userId", Utils.getUserId());

            JSONObject search = new JSONObject();

            search.put("text", text);
            search.put("lang", Globals.language);
            search.put("autoComplete", false);
            search.put("start", iStart);
            search.put("limit", iLimit);

            argsSearch.put("search", search);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/search", argsSearch);

        return response;
    }
}
