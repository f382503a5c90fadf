package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerSearchGroups extends DataAccessLayer {

    /**
     * Searches public chats of chatType ("closedGroup" or "channel"). The search object has the
     * shape the user and feed searches send. The reply lists the matches in "chatIds".
     */
    static public JSONObject getData(String chatType, String text, int start, int limit) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("chatType", chatType);

            JSONObject search = new JSONObject();
            search.put("text", text);
            search.put("lang", Globals.language);
            search.put("autoComplete", false);
            search.put("start", start);
            search.put("limit", limit);
            args.put("search", search);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/searchgroups", args);

        return response;
    }
}
