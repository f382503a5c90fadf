package com.nordero.chat.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named key/value stores kept in SharedPreferences. Each store name ("identity", "settings",
 * "popup", "install", ...) is its own preferences file of that name, so BackupCloud's "settings"
 * is the same file as the "settings" store here. Writes use commit(), so a value is on disk when
 * the setter returns, even if the process exits right after (Utils.restartApp calls System.exit).
 */
public class UtilsLocalStorage
{
	private static SharedPreferences getStore(Context context, String storeName)
	{
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
	}

	/**
	 * A key stored with another type throws ClassCastException, as SharedPreferences does. The
	 * other getters behave the same way.
	 */
	public static boolean getLocalStorageBoolean(Context context, String storeName, String key, boolean defaultValue)
	{
		return getStore(context, storeName).getBoolean(key, defaultValue);
	}

	public static int getLocalStorageInt(Context context, String storeName, String key, int defaultValue)
	{
		return getStore(context, storeName).getInt(key, defaultValue);
	}

	public static long getLocalStorageLong(Context context, String storeName, String key, long defaultValue)
	{
		return getStore(context, storeName).getLong(key, defaultValue);
	}

	/**
	 * defaultValue may be null; callers such as the "install" and "camera" readers test for null
	 * to tell a missing key from a stored one.
	 */
	public static String getLocalStorageString(Context context, String storeName, String key, String defaultValue)
	{
		return getStore(context, storeName).getString(key, defaultValue);
	}

	public static void setLocalStorageBoolean(Context context, String storeName, String key, boolean value)
	{
		getStore(context, storeName).edit().putBoolean(key, value).commit();
	}

	public static void setLocalStorageInt(Context context, String storeName, String key, int value)
	{
		getStore(context, storeName).edit().putInt(key, value).commit();
	}

	public static void setLocalStorageLong(Context context, String storeName, String key, long value)
	{
		getStore(context, storeName).edit().putLong(key, value).commit();
	}

	/**
	 * Storing null removes the key, so a later get returns the default.
	 */
	public static void setLocalStorageString(Context context, String storeName, String key, String value)
	{
		getStore(context, storeName).edit().putString(key, value).commit();
	}

	/**
	 * Removes one key; a missing key is left as it is.
	 */
	public static void removeLocalStorage(Context context, String storeName, String key)
	{
		getStore(context, storeName).edit().remove(key).commit();
	}

	/**
	 * Empties the whole store: every key in it is removed.
	 */
	public static void removeLocalStorage(Context context, String storeName)
	{
		getStore(context, storeName).edit().clear().commit();
	}
}
