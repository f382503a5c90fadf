/*
 * Requests a page of people for the current user from the server and returns the reply as-is. The
 * Filter enum supplies the wire string ("all", "around_me" or "may_know"), and start and limit
 * pass straight through.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerPeople extends DataAccessLayer {
    /**
     * Class-wide synchronized; a null filter throws NullPointerException at filter.toString().
     */
    synchronized static public JSONObject getData(DataAccessLayerPeople.Filter filter, int iStart, int iLimit) {
        JSONObject args = new JSONObject();

        try {
            args.put("userId", Utils.getUserId());
            args.put("filter", filter.toString());
            args.put("start", iStart);
            args.put("limit", iLimit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson();

        JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/user/people", args);

        return response;
    }

    static public enum Filter {
        SHOW_ALL("all"),  AROUND_ME("around_me"), MAY_KNOW("may_know");

        private final String value;

        private Filter(final String s) {
            value = s;
        }

        /**
         * Overridden so args.put sends the wire string rather than the constant name.
         */
        public String toString() {
            return value;
        }
    }
}
