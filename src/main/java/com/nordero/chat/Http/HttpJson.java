/*
 * Sends a signed JSON request to one of several hosts for a URL and turns the reply into a
 * JSONObject, reacting to the server's status codes. getData picks a host through DataAccessLayer,
 * adds the app version to the arguments, signs them with getSignature and hands them to
 * HttpRequest. An unreadable reply marks that host bad and retries on the next one. A status error
 * is stored for a popup, a 5xx code also wipes the stored phone identity, and codes of 200 and up
 * restart the app, either at once (600) or, when restarts are enabled, through
 * restartAppGradually. restartAppGradually, isRestartCountAtMax and resetRestartCount share a
 * restart counter and a first-restart time kept in local storage under "settings".
 */
package com.nordero.chat.Http;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Cache.CacheChats;
import com.nordero.chat.Cache.CacheUsers;
import com.nordero.chat.DataAccessLayer.DataAccessLayer;
import com.nordero.chat.DataBase.DataBaseGroupsActions;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.acra.ACRA;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpJson {

	private static final String TAG = "HttpJson";

	private boolean isSSL = false;
	private boolean isRestartEnabled = true;

	private static final int MAX_RETRIES = 4;
	/**
	 * Window in milliseconds (60 s): when two restarts are already counted and another error
	 * arrives this soon after the first restart, the stopRestart flag is set instead of starting
	 * the cycle again.
	 */
	private static long FIRST_RESTART_TIME_SLOT = 60 * 1000;

	public HttpJson() {
	}

	/**
	 * isSSL and isRestartEnabled are both passed to HttpRequest; isRestartEnabled also decides
	 * here whether unreadable replies and status codes from 200 up (other than 600) restart the
	 * app.
	 */
	public HttpJson(boolean isSSL, boolean isRestartEnabled) {
		this.isSSL = isSSL;
		this.isRestartEnabled = isRestartEnabled;
	}

	public JSONObject getData(String url, JSONObject jsonArgs) {

		String host = DataAccessLayer.getNextUrl(url);

		// The version is added before signing, so it is part of the text the signature covers.
		UtilsJSON.JSONObjectPut(jsonArgs, "version", Utils.getVersionCode());

		String signature = getSignature(jsonArgs);

		// The hex HMAC of the arguments becomes the last path segment of the request URL.
		String signedUrl = host + "/" + signature;

		HttpRequest httpRequest = new HttpRequest(isSSL);
		JSONObject jsonResponse = httpRequest.getData(signedUrl, jsonArgs, MAX_RETRIES, true, isRestartEnabled);

		// Context attached to any restart: the original and signed URLs, the arguments, the raw
		// reply and the current stack.
		JSONObject jsonExtra = new JSONObject();
		try {
			jsonExtra.put("source", "HttpJson");
			jsonExtra.put("url", url);
			jsonExtra.put("signedUrl", signedUrl);
			jsonExtra.put("args", jsonArgs);
			jsonExtra.put("result", jsonResponse);
			jsonExtra.put("stacktrace", Utils.getCurrentStackTrace());
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject jsonResult = null;

		try {
			String response = jsonResponse.optString("response");
			// An empty reply throws here, and a reply that is not a JSON object fails the cast;
			// both are handled the same way.
			Object json = new JSONTokener(response).nextValue();
			jsonResult = (JSONObject) json;
		} catch (Exception e) {
			UtilsDebug.logE(TAG, "response parsing error for current host - URL: " + host + ",  e: " + e.toString());
			// Failover: the host is marked bad and the same arguments go to the next host. The
			// recursion ends once no next host is available, and jsonResult then stays null.
			if (!DataAccessLayer.isUrlHostListEmpty(url)) {
				DataAccessLayer.markUrlHostAsBad(url, host);
				if (DataAccessLayer.isNextUrlAvailable(url)) {
					return getData(url, jsonArgs);
				}
			}
		}

		try {
			// A null jsonResult or a reply without a status object throws here and falls to the
			// catch below.
			JSONObject jsonStatus = jsonResult.optJSONObject("status");
			int error = jsonStatus.optInt("error");
			String message = jsonStatus.optString("message");

			// Non-zero errors are saved under "popup", along with any extra object the server
			// attached.
			if (error != 0) {
				UtilsDebug.logE(TAG, "response status error - URL: " + url + ", " + " status: " + error + ", message: " + message + ", args: " + jsonArgs.toString());
				UtilsLocalStorage.setLocalStorageInt(Globals.context, "popup", "error", error);

				JSONObject jsonExtra2 = jsonStatus.optJSONObject("extra");
				if (null != jsonExtra2) {
					UtilsLocalStorage.setLocalStorageString(Globals.context, "popup", "extra", jsonExtra2.toString());
				}
			}

			// Invalid Auth key
			// Clean the identity and rebuild it
			if (error >= 500 && error < 600) {
				Globals.smsCode = "";
				Globals.phoneNumber = "";

				UtilsLocalStorage.removeLocalStorage(ChatMahal.getInstance().getApplicationContext(), "identity", "smsCode");
				UtilsLocalStorage.removeLocalStorage(ChatMahal.getInstance().getApplicationContext(), "identity", "phoneNumber");
				UtilsLocalStorage.removeLocalStorage(ChatMahal.getInstance().getApplicationContext(), "identity", "isPhoneValidationCompleted");
			}

			// Code 600 restarts regardless of isRestartEnabled. Every other code from 200 up,
			// including the 5xx range cleared above, goes through the gradual restart when it is
			// enabled. Codes below 200 are only stored, and the parsed reply is returned.
			if (error == 600) {
				Utils.restartApp(Globals.context, jsonExtra);
			} else if (error >= 200) {
				if (isRestartEnabled) {
					restartAppGradually(jsonExtra);
				}
			}
		} catch (Exception e) {
			UtilsDebug.logE(TAG, "response parsing error, e: " + e.toString());
			// With restarts disabled, jsonResult is returned as it stands, which is null when the
			// reply could not be read.
			if (isRestartEnabled) {
				Utils.restartApp(Globals.context, jsonExtra);
				jsonResult = null;
			}
		}
		return jsonResult;
	}

	/**
	 * Escalates on the stored counter: the first error clears the group database and both caches
	 * before restarting, and the second only restarts. Example: with the count at 2 and the first
	 * restart 30 s ago, stopRestart is set. At 90 s the stored count is reset to 0, but the local
	 * count is still 2, so the default branch restarts without clearing and the next error starts
	 * again at case 0.
	 */
	private void restartAppGradually(JSONObject jsonExtra) throws Exception {
		int restartCount = UtilsLocalStorage.getLocalStorageInt(Globals.context, "settings", "restart", 0);
		long currentRestartTimestamp = System.currentTimeMillis();
		// Defaults to now when no first time is stored, which gives an elapsed time of zero.
		long firstRestartTimestamp = UtilsLocalStorage.getLocalStorageLong(Globals.context, "settings", "firstRestartTime", currentRestartTimestamp);
		UtilsDebug.logW(TAG, "check response error: " + restartCount);

		if (restartCount >= 2) {
			if (currentRestartTimestamp - firstRestartTimestamp < FIRST_RESTART_TIME_SLOT) {
				UtilsLocalStorage.setLocalStorageBoolean(Globals.context, "settings", "stopRestart", true);
				Utils.restartApp(Globals.context, jsonExtra);
				return;
			} else {
				resetRestartCount();
			}
		}

		switch (restartCount) {
		// Clean local data
		case 0:
			UtilsLocalStorage.setLocalStorageInt(Globals.context, "settings", "restart", restartCount + 1);
			UtilsLocalStorage.setLocalStorageLong(Globals.context, "settings", "firstRestartTime", currentRestartTimestamp);
			DataBaseGroupsActions.clearDisk();
			CacheUsers.getInstance().deleteAll();
			CacheChats.getInstance().deleteAll();

			Utils.restartApp(Globals.context, jsonExtra);
			break;
		// Just retry
		case 1:
			UtilsLocalStorage.setLocalStorageInt(Globals.context, "settings", "restart", restartCount + 1);
			Utils.restartApp(Globals.context, jsonExtra);
			break;
		default:
			Utils.restartApp(Globals.context, jsonExtra);
			break;
		}
	}

	/**
	 * True once two restarts are counted. If reading fails, the counter is rewritten as 0 and
	 * false is returned.
	 */
	public static boolean isRestartCountAtMax() {
		boolean result = false;
		
		int restartCount = 0;
		try {
			restartCount = UtilsLocalStorage.getLocalStorageInt(Globals.context, "settings", "restart", 0);
		} catch (Exception e) {
			UtilsLocalStorage.setLocalStorageInt(Globals.context, "settings", "restart", 0);
		}

		if (restartCount >= 2) {
			result = true;
		}
		
		return result;
	}
	
	public static void resetRestartCount() {
		UtilsLocalStorage.setLocalStorageInt(Globals.context, "settings", "restart", 0);
	}
	
	/**
	 * HMAC-SHA256 over the JSON text of the arguments, keyed by the phone number, ad id and SMS
	 * code joined in that order. Values present in the arguments take precedence over those from
	 * Utils. If signing throws or the key values fail the check below, the failure is reported and
	 * an empty signature is returned.
	 */
	private static String getSignature(JSONObject jsonArgs) {
		String signature;

		String adId = jsonArgs.optString("adId", Utils.getAdId());
		String phoneNumber = jsonArgs.optString("phoneNumber", Utils.getPhoneNumber());
		String smsCode = jsonArgs.optString("smsCode", Utils.getSmsCode());

		try {
			String secret = phoneNumber + adId + smsCode;
			// Only the phone number and SMS code are checked; an ad id alone does not allow
			// signing.
			if ((phoneNumber + smsCode).length() <= 0) {
				UtilsDebug.logD(TAG, "No signature for request");
				reportErrorInvalidSignature("Empty signature: bad parameters", jsonArgs);
				signature = "";
			} else {
				String message = jsonArgs.toString();
				Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
				SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
				sha256_HMAC.init(secret_key);
				signature = Utils.encodeHexString(sha256_HMAC.doFinal(message.getBytes("UTF-8")));

				UtilsDebug.logD(TAG, "signature :" + signature);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reportErrorInvalidSignature("Empty signature: exception handled", jsonArgs);
			signature = "";
		}

		return signature;
	}

	/**
	 * Sends a silent error report holding the message, the request arguments, the identity values
	 * from Utils and the current stack. The request itself carries on.
	 */
	private static void reportErrorInvalidSignature(String message, JSONObject args) {

		JSONObject jsonStored = UtilsJSON.createJSONObjectFromList("adId", Utils.getAdId(), "phoneNumber", Utils.getPhoneNumber(), "smsCode", Utils.getSmsCode());

		JSONObject jsonExtra = UtilsJSON.createJSONObjectFromList("message", message, "args", args, "stored", jsonStored, "stack", Utils.getCurrentStackTrace());

		ACRA.getErrorReporter().handleSilentException(new Exception(jsonExtra.toString()));

	}

}
