/*
 * Builds a promise that fetches trend information for one category id, loads user data under that
 * same id, and resolves to the trend information.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerGetTrendsInfo;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONObject;

public class BusinessLogicLayerTrendingCategory {

    public static Promise getData(String _categoryId){
        return new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        String categoryId=_categoryId;
                        // Called with null as the second argument, unlike the stream build, which
                        // passes a feed id array with 0 and 5.
                        JSONObject data = DataAccessLayerGetTrendsInfo.getData(categoryId, null);
                        // The category id itself is passed as the id for user data, so a category
                        // here is looked up as a user.
                        DataAccessLayerUsers.getData(categoryId, false);
                        return data;
                    }
                });
    }
}
