/*
 * Fetches one page of map users for a country and city, requests the user records for the ids in
 * its "data" array, and returns the page response unchanged.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerMapUsers;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerMapUsers {

    public static Promise getNextChunk(String country, String city, int start, int limit){
        return new Promise().
                then((PromiseRunnableThen)args -> {
                    return DataAccessLayerMapUsers.getData(country, city, start, limit);
                }).
                then((PromiseRunnableThen)args -> {
                    JSONObject response = (JSONObject)args[0];
                    JSONArray ids = response.optJSONArray("data");
                    // Each entry of "data" is reduced with the "userId" key. Because start and
                    // limit select the page, each call requests the users of that page only, and
                    // the fetch result is not used.
                    ids = UtilsJSON.JSONArrayToJSONArray(ids, "userId");
                    DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(ids), false);
                    return response;
                });
    }


}
