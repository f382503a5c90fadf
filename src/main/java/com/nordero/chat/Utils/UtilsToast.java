package com.nordero.chat.Utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts. Callers are on the UI thread when they call show.
 */
public class UtilsToast
{
	/**
	 * Shows text for Toast.LENGTH_SHORT (about two seconds).
	 */
	public static void show(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
