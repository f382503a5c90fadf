package com.nordero.chat.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen size, density and status bar helpers.
 */
public class UtilsScreen
{
	static String TAG = "UtilsScreen";

	/**
	 * Uses the density of the given context's resources: 10 dp gives 30 px on a 3.0 (xxhdpi)
	 * screen. The result is not rounded, so callers cast it when they need whole pixels.
	 */
	public static float convertDpToPixel(Context context, float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Takes a dimension as it is written in a layout, e.g. "150.0dip", "100dp", "12sp", "20px" or a
	 * bare "100" (read as dp), and returns pixels. The layout size constants come back unchanged
	 * so callers can test them: "match_parent", "fill_parent" and "-1" give -1, "wrap_content" and
	 * "-2" give -2. A resource reference ("@" followed by the id) is resolved through the
	 * resources. Text that is not a number gives 0.
	 */
	public static float convertDpToPixel(Context context, String dimension)
	{
		String value = dimension.trim();

		if (value.equals("match_parent") || value.equals("fill_parent") || value.equals("-1"))
		{
			return -1.0f;
		}
		else if (value.equals("wrap_content") || value.equals("-2"))
		{
			return -2.0f;
		}

		try
		{
			if (value.startsWith("@"))
			{
				return context.getResources().getDimension(Integer.parseInt(value.substring(1)));
			}

			// Split the number from its unit: "150.0dip" gives 150.0 and "dip"
			int unitStart = value.length();
			while (unitStart > 0 && Character.isLetter(value.charAt(unitStart - 1)))
			{
				unitStart--;
			}

			float number = Float.parseFloat(value.substring(0, unitStart));
			String unit = value.substring(unitStart);

			int complexUnit = TypedValue.COMPLEX_UNIT_DIP;
			if (unit.equals("px"))
			{
				complexUnit = TypedValue.COMPLEX_UNIT_PX;
			}
			else if (unit.equals("sp"))
			{
				complexUnit = TypedValue.COMPLEX_UNIT_SP;
			}
			else if (unit.equals("pt"))
			{
				complexUnit = TypedValue.COMPLEX_UNIT_PT;
			}
			else if (unit.equals("in"))
			{
				complexUnit = TypedValue.COMPLEX_UNIT_IN;
			}
			else if (unit.equals("mm"))
			{
				complexUnit = TypedValue.COMPLEX_UNIT_MM;
			}

			return TypedValue.applyDimension(complexUnit, number, context.getResources().getDisplayMetrics());
		}
		catch (Exception e)
		{
			UtilsDebug.logE(TAG, "convertDpToPixel - can't read dimension: " + dimension);
		}

		return 0;
	}

	/**
	 * Metrics of the default display. widthPixels and heightPixels leave out the navigation bar,
	 * and they follow the current orientation.
	 */
	public static DisplayMetrics getScreenSize(Context context)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null)
		{
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(displayMetrics);
		}
		else
		{
			displayMetrics.setTo(context.getResources().getDisplayMetrics());
		}

		return displayMetrics;
	}

	/**
	 * The screen description sent with the device properties:
	 * {"widthPixels": 1080, "heightPixels": 1920, "density": 3.0, "densityDpi": 480,
	 * "scaledDensity": 3.0, "xdpi": 442.45, "ydpi": 443.35}
	 */
	public static JSONObject getScreenObject(Context context)
	{
		JSONObject result = new JSONObject();
		DisplayMetrics displayMetrics = getScreenSize(context);

		try
		{
			result.put("widthPixels", displayMetrics.widthPixels);
			result.put("heightPixels", displayMetrics.heightPixels);
			result.put("density", displayMetrics.density);
			result.put("densityDpi", displayMetrics.densityDpi);
			result.put("scaledDensity", displayMetrics.scaledDensity);
			result.put("xdpi", displayMetrics.xdpi);
			result.put("ydpi", displayMetrics.ydpi);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public static void screenInfoLog(Context context)
	{
		UtilsDebug.logD(TAG, "screen info: " + getScreenObject(context).toString());
	}

	/**
	 * Height of the system status bar in pixels, read from the platform's "status_bar_height"
	 * dimension; 0 when the platform does not define it.
	 */
	public static int getStatusBarHeight(Context context)
	{
		int result = 0;

		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = resources.getDimensionPixelSize(resourceId);
		}

		return result;
	}

	/**
	 * Works only from Lollipop on and only when context is an Activity; otherwise nothing changes.
	 * The color keeps its alpha, e.g. #40000000 gives a dark translucent bar.
	 */
	public static void setStatusBarColor(Context context, int color)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		if (!(context instanceof Activity)) return;

		Window window = ((Activity) context).getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}
}
