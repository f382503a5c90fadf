package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// users that I blocked from chat
public class BusinessLogicLayerBlockedUsers {
	// return Promise
	// resolve: JSONArray of users objects created from the blocked users ids
	public static Promise getData() {
		// The resolved value is the same array passed to DataAccessLayerUsers.getData. No blocked
		// users gives an empty array.
		Promise promise = new Promise()
			.then(new PromiseRunnableThen() {
				public Object run(Object[] arg) throws Exception {
					// get blocked users
					JSONObject blockedUsers = Utils.getMessagingBlockedUsers();

					// get array of users ids
					JSONArray blockedUsersIds = BusinessLogicLayerBlockedUsers.getUsersArray(blockedUsers);

					// create users object from users array
					JSONArray result = DataAccessLayerUsers.createUsersObjectFromUsersIds(blockedUsersIds);

					// get users data (force = false)
					DataAccessLayerUsers.getData(result, false);

					return result;
				}
			});
		return promise;
	}

	/**
	 * Only the keys of blockedUsers are used as user ids; their values are ignored. Null or empty
	 * input gives an empty array, and empty keys are skipped.
	 */
	private static JSONArray getUsersArray(JSONObject blockedUsers) {
		JSONArray result = new JSONArray();
		if (
			blockedUsers != null && blockedUsers.length() > 0
		) {
			Iterator<String> iter = blockedUsers.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// if userId is not empty, add to result
				if (key != null && key.length() > 0) {
					result.put(key);
				}
			}
		}
		return result;
	}
}
