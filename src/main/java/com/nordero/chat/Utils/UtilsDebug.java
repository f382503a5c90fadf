package com.nordero.chat.Utils;

import android.util.Log;

import com.nordero.chat.BuildConfig;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Logging and silent crash reports. Debug lines are written only in debug builds, since some of
 * them carry request signatures and other user data; warnings and errors are always written.
 */
public class UtilsDebug
{
	static String TAG = "UtilsDebug";

	/**
	 * A null message is logged as "null" instead of making Log throw.
	 */
	public static void logD(String tag, String message)
	{
		if (BuildConfig.DEBUG)
		{
			Log.d(tag, String.valueOf(message));
		}
	}

	public static void logW(String tag, String message)
	{
		Log.w(tag, String.valueOf(message));
	}

	public static void logE(String tag, String message)
	{
		Log.e(tag, String.valueOf(message));
	}

	/**
	 * Sends data through ACRA as a silent report, wrapped in an Exception whose message is the
	 * JSON text, so no dialog shows and the app keeps running. Before ACRA.init has run (ChatMahal
	 * calls it in onCreate) ACRA throws IllegalStateException; the report is then written to the
	 * error log instead.
	 */
	public static void silentReport(JSONObject data)
	{
		Exception exception = new Exception(String.valueOf(data));

		try
		{
			ACRA.getErrorReporter().handleSilentException(exception);
		}
		catch (IllegalStateException e)
		{
			logE(TAG, "silentReport without ACRA: " + exception.getMessage());
		}
	}
}
