/*
 * Wraps a fetch of the signed-in user's record, keyed by Globals.userId, in a one-step promise
 * chain for the menu.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONObject;

public class BusinessLogicLayerMenu {
	public static Promise getData() {
		return new Promise()
	        .then(new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					// The result becomes the value the chain hands on.
					final JSONObject responseMyUser = DataAccessLayerUsers.getData(Globals.userId, true);
					return responseMyUser;
				}
			});
	}
}
