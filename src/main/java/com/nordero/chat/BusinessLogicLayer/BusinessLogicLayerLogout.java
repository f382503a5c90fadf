/*
 * Logs the user out in three steps passed to one then call. The first notifies the server, the
 * second signs out of the Facebook network and clears the stored identity, and the third removes
 * the backup settings. The returned chain must be fulfilled by the caller to run.
 */
package com.nordero.chat.BusinessLogicLayer;

import android.content.Context;

import com.nordero.chat.DataAccessLayer.DataAccessLayerLogout;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.SocialNetworks.SocialNetworkFactory;
import com.nordero.chat.Utils.UtilsLocalStorage;

public class BusinessLogicLayerLogout {
	public static Promise getData(final Context context) {
		return new Promise()
		.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					DataAccessLayerLogout.getData();
					return null;
				}
			}, new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					SocialNetworkFactory.get(context, SocialNetworkFactory.SocialNetworkType.FACEBOOK).logout(context);
					
					// Each identity value is cleared both in the Globals copy in memory and in the
					// "identity" local storage.
					Globals.userId = "";
					UtilsLocalStorage.removeLocalStorage(context, "identity", "userId");
					Globals.phoneNumber = "";
					UtilsLocalStorage.removeLocalStorage(context, "identity", "phoneNumber");
					Globals.smsCode = "";
					UtilsLocalStorage.removeLocalStorage(context, "identity", "smsCode");
					// The validation flag and the FCM token are overwritten with false and an
					// empty string instead of being removed.
					UtilsLocalStorage.setLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false);
					UtilsLocalStorage.setLocalStorageString(context, "identity", "fcmToken", "");
					return null;
				}
			}, new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					// Clears the keys of the "backup" storage group so the next account starts
					// without the previous backup setup.
					UtilsLocalStorage.removeLocalStorage(context, "backup", "lastBackup");
					UtilsLocalStorage.removeLocalStorage(context, "backup", "reconnect");
					UtilsLocalStorage.removeLocalStorage(context, "backup", "backupPeriod");
					UtilsLocalStorage.removeLocalStorage(context, "backup", "backupWifi");
					UtilsLocalStorage.removeLocalStorage(context, "backup", "wizard_process");
					UtilsLocalStorage.removeLocalStorage(context, "backup", "lastAccount");
					
					return null;
				}
			});
	}
}
