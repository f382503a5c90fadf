/*
 * Searches users by query, from start up to limit results. It loads the returned users through the
 * user data layer and hands on the whole response.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchUsers;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONObject;

public class BusinessLogicLayerSearchUsers {
	public static Promise getNextChunk(final String query, final int start, final int limit) {
		return new Promise()
	        .then(new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					final JSONObject responseSearchUsers = DataAccessLayerSearchUsers.getData(query, start, limit);
					// optJSONArray yields null when the response has no "users" key.
					DataAccessLayerUsers.getData(responseSearchUsers.optJSONArray("users"), false);
					return responseSearchUsers;
				}
			});
	}
}
