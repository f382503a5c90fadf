/*
 * Searches feeds by keyword. getData wraps the text, the user's language, the paging values and a
 * fixed autoComplete flag in a nested "search" object next to userId, and posts it to
 * URL_FEED_SEARCH.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recherche des flux avec keyword
 */
public class DataAccessLayerSearchFeeds extends DataAccessLayer {

    public static JSONObject getData(String text, int start, int limit) {

        JSONObject data = new JSONObject();
        try {
            data.put("userId", UtilsUser.getUserId());
            JSONObject search = new JSONObject();
            search.put("text", text);
            search.put("lang", UtilsUser.getLanguage());
            // Always false here, so callers cannot ask for autocomplete through this method.
            search.put("autoComplete", false);
            search.put("start", start);
            search.put("limit", limit);
            // The nested object is added last. If any of its puts throws a JSONException, this
            // line is skipped and the body goes out with only userId.
            data.put("search", search);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpJson().getData(URL_FEED_SEARCH, data);
    }

}
