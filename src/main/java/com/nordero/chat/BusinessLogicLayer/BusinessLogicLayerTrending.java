/*
 * Builds a promise that fetches trends for a country code, preloads the users given as feed ids in
 * its "main" entries, and resolves to the full trends response.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerGetTrends;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerTrending {

    public static Promise getData(String _countryCode){
        return new Promise()
                .then(new PromiseRunnableThen() {
                    String countryCode=_countryCode;
                    @Override
                    public Object run(Object[] args) throws Exception {
                        JSONObject data = DataAccessLayerGetTrends.getData(countryCode);
                        // Each entry of "main" is treated as a category object that may carry a
                        // "feedId".
                        JSONArray main = data.optJSONArray("main");
                        JSONArray feedIds = new JSONArray();
                        for (int i = 0; i < main.length(); i++) {
                            JSONObject category = main.optJSONObject(i);
                            // isNull covers both a missing key and JSON null, so entries with
                            // either are skipped.
                            String feedId = category.isNull("feedId") ? null : category.optString("feedId", null);
                            if (feedId != null) {
                                feedIds.put(feedId);
                            }
                        }
                        // All collected feed ids go to one user-data call; an empty array is
                        // passed when no entry had a feed id.
                        DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(feedIds), false);
                        return data;
                    }
                });
    }

}
