/*
 * Fetches one page of map channels for a country and city, requests the chat records for the
 * page's "chatIds", and passes the page response on unchanged.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerMapChannels;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONObject;

public class BusinessLogicLayerMapChannels {

    /**
     * start and limit are handed to the data layer as is; the second stage receives the first
     * stage's response as args[0].
     */
    public static Promise getNextChunk(String country, String city, int start, int limit){
        return new Promise().
                then((PromiseRunnableThen)args -> {
                    return DataAccessLayerMapChannels.getData(country, city, start, limit);
                }).
                then((PromiseRunnableThen)args -> {
                    JSONObject response = (JSONObject)args[0];
                    // The result of the chat fetch is not used.
                    DataAccessLayerChats.getData(response.optJSONArray("chatIds"), false);
                    return response;
                });
    }


}
