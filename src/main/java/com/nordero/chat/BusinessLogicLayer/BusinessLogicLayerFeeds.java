/*
 * Loads the feed data in one promise stage and collects every user id listed in each category's
 * "users" array. It then requests those users and returns the feed data unchanged.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerFeeds;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerFeeds {

    public static Promise getData(){
        return new Promise().
                then((PromiseRunnableThen)args -> {
                    JSONObject resultData = DataAccessLayerFeeds.getData();
                    JSONArray userIds = new JSONArray();
                    // The response must contain "categories", and every category a "users" array,
                    // because getJSONObject and getJSONArray throw JSONException on a missing or
                    // mistyped entry.
                    JSONArray categoriesArr = resultData.optJSONArray("categories");
                    for (int i=0; i<categoriesArr.length(); i++){
                        JSONObject categoryItem = categoriesArr.getJSONObject(i);
                        JSONArray usersArr = categoryItem.getJSONArray("users");
                        for (int j=0; j<usersArr.length(); j++){
                            userIds.put(usersArr.optString(j));
                        }
                    }
                    // Ids are passed in category order without deduplication, and the users fetch
                    // result is not used.
                    DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(userIds), true);
                    return resultData;
                });

    }


}
