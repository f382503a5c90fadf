package com.nordero.chat.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Device facts (id, network, layout direction, installed apps) and the intents that leave the
 * app (e-mail, other apps). Nothing here touches Utils, so these helpers also work before the
 * application object is ready.
 */
public class UtilsDevice
{
	static String TAG = "UtilsDevice";

	public enum LayoutDirection
	{
		LTR,
		RTL
	}

	/**
	 * The id of this install, sent as "adId" and part of the HttpJson signature key, so it must
	 * not change between calls: Settings.Secure.ANDROID_ID, or when the device has none, a random
	 * UUID made once and kept in the "identity" store under "deviceId" (logout leaves it there).
	 * Synchronized so two first calls on different threads cannot store two different ids.
	 */
	public static synchronized String getDeviceId(Context context)
	{
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (deviceId == null || deviceId.length() == 0)
		{
			deviceId = UtilsLocalStorage.getLocalStorageString(context, "identity", "deviceId", "");

			if (deviceId.length() == 0)
			{
				deviceId = UUID.randomUUID().toString();
				UtilsLocalStorage.setLocalStorageString(context, "identity", "deviceId", deviceId);
			}
		}

		return deviceId;
	}

	/**
	 * MD5 of the UTF-8 bytes of text as 32 lowercase hex chars. The same text always gives the
	 * same hash, which is how a message's hashKey is rebuilt from chatId + date: chatId "c1" and
	 * date 42 hash "c142". A null text hashes "null".
	 */
	public static String getHash(String text)
	{
		MessageDigest md;

		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// every Java and Android runtime provides MD5
			throw new IllegalStateException(e);
		}

		byte[] digest = md.digest(String.valueOf(text).getBytes(Charset.forName("UTF-8")));
		StringBuilder hex = new StringBuilder(digest.length * 2);

		for (byte b : digest)
		{
			hex.append(Character.forDigit((b >> 4) & 0x0F, 16));
			hex.append(Character.forDigit(b & 0x0F, 16));
		}

		return hex.toString();
	}

	/**
	 * A new hash key for a message that has no chatId + date key, in the same 32-char form as
	 * getHash: the hash of a random UUID and the current time, so two calls never give the same
	 * key.
	 */
	public static String getHashKey()
	{
		return getHash(UUID.randomUUID().toString() + System.currentTimeMillis());
	}

	/**
	 * Follows the locale of the app's resources, which Utils.setLanguage sets: "ar" gives RTL,
	 * "en" and "es" give LTR.
	 */
	public static LayoutDirection getLayoutDirection(Context context)
	{
		int direction = TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale);

		return (direction == View.LAYOUT_DIRECTION_RTL) ? LayoutDirection.RTL : LayoutDirection.LTR;
	}

	/**
	 * True when the active network is connected (not only connecting).
	 */
	public static boolean isConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		return (networkInfo != null) && networkInfo.isConnected();
	}

	/**
	 * True when the active network is a connected Wi-Fi network; mobile data gives false.
	 */
	public static boolean isConnectedWifi(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		return (networkInfo != null) && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * The check made before each request: the same test as isConnected. A connected network
	 * without a route to the servers still gives true; the request then fails on its own.
	 */
	public static boolean isInternetConnectionExist(Context context)
	{
		return isConnected(context);
	}

	/**
	 * True when packageName is installed (enabled or not).
	 */
	public static boolean isExternalApplicationExist(Context context, String packageName)
	{
		boolean isExist;

		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			isExist = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			isExist = false;
		}

		return isExist;
	}

	/**
	 * Opens packageName at its launcher activity. Each item of sendData, {name, value}, becomes a
	 * string extra, e.g. {"name": "activityName", "value": "ActivityAppPage"}; this is how the
	 * receiving app reads its deep link parameters (as ActivityHome does). Nothing happens when
	 * the app has no launcher activity.
	 */
	public static void runExternalApplication(Context context, String packageName, JSONArray sendData)
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

		if (intent == null)
		{
			UtilsDebug.logE(TAG, "runExternalApplication - no launch intent for " + packageName);
			return;
		}

		if (sendData != null)
		{
			for (int i = 0; i < sendData.length(); i++)
			{
				JSONObject item = sendData.optJSONObject(i);

				if (item != null)
				{
					intent.putExtra(item.optString("name"), item.optString("value"));
				}
			}
		}

		// getLaunchIntentForPackage already sets FLAG_ACTIVITY_NEW_TASK, so any context can start it
		context.startActivity(intent);
	}

	/**
	 * Starts intent only if some activity can handle it, so a missing app (no browser, no store,
	 * no SMS app) does nothing instead of throwing ActivityNotFoundException. isNewTask opens it
	 * in its own task: used when the user leaves for another app (store, browser, share
	 * targets). Without it, as for the SMS composer, the opened screen sits on top of ours and
	 * back returns here; context must then be an Activity.
	 */
	public static void startActivityWithCheck(Context context, Intent intent, boolean isNewTask)
	{
		if (intent.resolveActivity(context.getPackageManager()) == null)
		{
			UtilsDebug.logE(TAG, "startActivityWithCheck - no activity for " + intent);
			return;
		}

		if (isNewTask)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(intent);
	}

	/**
	 * Opens an e-mail composer addressed to toEmail with subject and text filled in. The mailto:
	 * data limits the choice to e-mail apps.
	 */
	public static void composeEmail(Context context, String toEmail, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		startActivityWithCheck(context, intent, true);
	}
}
