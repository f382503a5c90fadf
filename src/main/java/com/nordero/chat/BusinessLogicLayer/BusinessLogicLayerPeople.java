/*
 * Loads one page of people matching a filter, from start up to limit entries. It then passes the
 * page's users to the user data layer.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerPeople;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerPeople {
	public static Promise getNextChunk(final DataAccessLayerPeople.Filter filter, final int start, final int limit) {
		return new Promise()
	        .then(new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					final JSONObject responsePeople = DataAccessLayerPeople.getData(filter, start, limit);
					return responsePeople;
				}
			})
			.then(new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					// The chain returns only the "users" array, not the whole response;
					// optJSONArray gives null if the key is missing.
					final JSONArray peopleUsers = ((JSONObject)arg[0]).optJSONArray("users");
					// The same array is handed to the user data layer with false before it is
					// returned.
					DataAccessLayerUsers.getData(peopleUsers, false);
					return peopleUsers;
				}
			});
	}
}
