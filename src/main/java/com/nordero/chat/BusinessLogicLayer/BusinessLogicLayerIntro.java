/*
 * Loads the intro data in one promise stage, gathers the user ids from every category's "users"
 * array, requests those users, and hands back the intro data unchanged.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerIntro;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerIntro {

    public static Promise getData(){
        return new Promise().
                then((PromiseRunnableThen)args -> {
                    JSONObject resultData = DataAccessLayerIntro.getData();
                    JSONArray userIds = new JSONArray();
                    // "categories" must be present, and each category needs a "users" array, since
                    // getJSONObject and getJSONArray throw JSONException when an entry is missing
                    // or of another type.
                    JSONArray categoriesArr = resultData.optJSONArray("categories");
                    for (int i=0; i<categoriesArr.length(); i++){
                        JSONObject categoryItem = categoriesArr.getJSONObject(i);
                        JSONArray usersArr = categoryItem.getJSONArray("users");
                        for (int j=0; j<usersArr.length(); j++){
                            userIds.put(usersArr.optString(j));
                        }
                    }
                    // Duplicate ids are kept in category order, and only the intro data, not the
                    // users fetch result, is returned.
                    DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(userIds), true);
                    return resultData;
                });

    }


}
