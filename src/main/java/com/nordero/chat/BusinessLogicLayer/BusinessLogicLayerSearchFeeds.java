/*
 * Builds a promise that runs a feed search for a query and page window, preloads the users whose
 * ids the response lists under "users", and resolves to the response.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchFeeds;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerSearchFeeds {

    public static Promise getNextChunk(String query, int start, int limit) {
        return new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // The start and limit values are passed to the search unchanged.
                        JSONObject data = DataAccessLayerSearchFeeds.getData(query, start, limit);
                        JSONArray users = data.optJSONArray("users");
                        UtilsJSON.JSONObjectPut(data, "users", users);
                        // Turns the user ids into the users object that
                        // DataAccessLayerUsers.getData accepts and loads them before the response
                        // is returned. The response itself is returned as received.
                        DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(users), false);
                        return data;
                    }
                });
    }

}
