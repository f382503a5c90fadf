/*
 * Fetches the map feeds for a country and city, requests the users behind them, and returns the
 * response unchanged.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerMapFeeds;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerMapFeeds {

    public static Promise getNextChunk(String country, String city){

        return new Promise().
                then((PromiseRunnableThen)args -> {
                    return DataAccessLayerMapFeeds.getData(country, city);
                }).
                then((PromiseRunnableThen)args -> {
                    JSONObject response = (JSONObject)args[0];
                    // Entries from the "country" and "arab" arrays are combined, in that order,
                    // and reduced with the "userId" key to the id list for the users request. The
                    // result of that request is not used.
                    JSONArray ids = UtilsJSON.JSONArrayConcatenate( response.optJSONArray("country"), response.optJSONArray("arab") );
                    ids = UtilsJSON.JSONArrayToJSONArray(ids, "userId");
                    DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(ids), false);
                    return response;
                });
    }


}
