/*
 * Decodes the referrer extra as URL-encoded UTF-8 and splits it into key/value pairs. Each pair is
 * stored in "install" storage, along with a JSON copy of all pairs. When utm_source or utm_medium
 * is non-empty and Globals.isAppStartReferrerRead is set, ServiceUpdateReferrer is scheduled two
 * minutes later. Whatever happened before, the same intent is then passed to the analytics and
 * conversion-tracking receivers.
 */
package com.nordero.chat.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Services.ServiceUpdateReferrer;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverInstall extends BroadcastReceiver {

	private static final String TAG = "BroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		UtilsDebug.logD("zzz", "here");
		String referrer = intent.getStringExtra("referrer");
		if(referrer == null)
			referrer = "";
		// If decoding fails, this stays empty, and splitQuery then yields no pairs.
		String referrerString = "";
		try {
			referrerString = URLDecoder.decode(referrer, "UTF-8");
			Log.i(TAG, referrerString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// If splitting throws, map stays null. Then, or with no pair at all, nothing is stored and
		// no update is scheduled, but forwarding below still runs.
		Map<String,String> map = null;
		try {
			map = splitQuery(referrerString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String utmSource = "";
		String utmMedium = "";
		if (map != null && !map.isEmpty()) {
			// A missing key gives null, which the checks before scheduling handle.
			utmSource = map.get("utm_source");
			utmMedium = map.get("utm_medium");
			for (Map.Entry<String,String> entry : map.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// Keys are stored as they arrive, so a referrer key named "referrer" is
				// overwritten by the JSON copy written next.
				UtilsLocalStorage.setLocalStorageString(Globals.context, "install", key, value);
			}
			synchronized(ChatMahal.class) {
				UtilsLocalStorage.setLocalStorageString(Globals.context, "install", "referrer", prepareReferrer(map));
			}
		}

		boolean isSourceOrMedium = ((utmSource != null && utmSource.length() > 0) || (utmMedium != null && utmMedium.length() > 0));

		if (isSourceOrMedium && Globals.isAppStartReferrerRead) {
			runUpdateService(context);
		}

		new CampaignTrackingReceiver()
		.onReceive(context, intent);
		new InstallReceiver().onReceive(context, intent);
	}

	/**
	 * "a=1&b=2" gives {a=1, b=2} in input order, and a repeated key keeps its last value. A pair
	 * without a value maps to "", an empty pair is skipped, and "a=1=2" keeps only "1".
	 */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		// Decoding happens before splitting, so an encoded & or = inside a value also splits the
		// string there.
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			String[] values = pair.split("=");
			if (values.length == 0 || values[0].length() == 0)
				continue;
			query_pairs.put(values[0], values.length > 1 ? values[1] : "");
		}
		return query_pairs;
	}

	private void runUpdateService(Context context) {
		Intent intent = new Intent(context, ServiceUpdateReferrer.class);
        // With request code 0 and no flags, a later call reuses an equal PendingIntent, and
        // AlarmManager.set replaces that alarm, so repeated broadcasts push the run back instead
        // of queueing another.
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // 2*60*1000 is 120,000 ms, two minutes; RTC_WAKEUP wakes the device when the alarm fires.
        alarm.set(
        		AlarmManager.RTC_WAKEUP,
        	    System.currentTimeMillis() + (2*60*1000),
        	    pintent);
	}

	/**
	 * An empty map gives "{}"; if put throws, the pairs added so far are still returned.
	 */
	private String prepareReferrer(Map<String,String> map) {
		JSONObject data = new JSONObject();
		try {
			for (Map.Entry<String,String> entry : map.entrySet()) {
				data.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.toString();
	}
}
