/*
 * Runs a contact search from a given point and type. It collects the user ids found in the result
 * and loads those users through the user data layer. It then returns the full search response.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchContacts;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerSearchContacts {
	public static Promise getNextChunk(final String search, final String from, final DataAccessLayerSearchContacts.Type type) {
		return new Promise()
	        .then(new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					final JSONObject responseSearchUsers = DataAccessLayerSearchContacts.getData(search, from, type);
					final JSONArray data = responseSearchUsers.optJSONArray("data");
					final JSONArray users = new JSONArray();
					// Entries whose "userId" is JSON null or missing are skipped. For example,
					// items {userId:"a"}, {userId:null} and {} give the list ["a"].
					for (int i = 0; i < data.length(); ++i) {
						final JSONObject item = data.optJSONObject(i);
						
						String userId = null;
						if (!item.isNull("userId")) {
							userId = item.optString("userId", null);
						}
						if (userId != null) {
							users.put(userId);
						} 
					}
					// The id list is turned into a users object before loading, because the data
					// layer takes that form here.
					DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(users), false);
					return responseSearchUsers;
				}
			});
	}
}
