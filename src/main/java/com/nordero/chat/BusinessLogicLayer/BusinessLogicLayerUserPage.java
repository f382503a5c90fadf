/*
 * Fetches two profiles: the signed-in user's from Globals.userId, and the one whose page is shown.
 * Both runnables are passed together to one then call.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONObject;

public class BusinessLogicLayerUserPage {
	public static Promise getData(final String userId) {
		return new Promise()
		.then(new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					final JSONObject responseMyProfile = getUserProfile(Globals.userId);
					return responseMyProfile;
				}
			}, new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					final JSONObject responseUserProfile = getUserProfile(userId);
					return responseUserProfile;
				}
			});
	}
	
	/**
	 * Both runnables share this helper, which asks the user data layer for a single user with the
	 * flag true.
	 */
	private static JSONObject getUserProfile(final String userId) {
		final JSONObject response = DataAccessLayerUsers.getData(userId, true);
		return response;
	}
}
