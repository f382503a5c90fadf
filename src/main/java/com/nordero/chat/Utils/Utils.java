/*
 * Static helpers for the chat app, grouped in one class that is never instantiated. They cover
 * random numbers, number and date formatting, keyboard and locale switching, view animations,
 * UI-thread dispatch, identity values cached in Globals after the first read from local storage,
 * version info, blocked-user and referrer updates sent to the server through Promise chains, phone
 * number parsing, DNS lookups, hashing, and chat list upkeep. Shared static state includes the
 * cached version fields, a timing table used only inside synchronized methods, the launch timer,
 * the engagement flag, and a color list. The color list is built when the class is first loaded
 * and calls ChatMahal.getInstance(), so the application instance must exist before any member here
 * is touched. restartApp and sendReferrer lock on ChatMahal.class, which orders the restart
 * against writes of the stored install referrer.
 */
package com.nordero.chat.Utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.IntentCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivitySplash;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.DataAccessLayer.DataAccessLayerReferrer;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.Services.ServiceDriveBackup;
import com.nordero.chat.Services.ServiceIntentStreamNotification;
import com.nordero.chat.Services.ServiceSmsMmsListener;
import com.facebook.applinks.AppLinkData;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;

public class Utils
{
	/**
	 * Log tag passed to the UtilsDebug calls made from this class.
	 */
	static String TAG = "Utils";

	/**
	 * Cached version code. Zero means it has not been read yet, so getVersionCode asks the package
	 * manager again on every call while it stays 0.
	 */
	private static int				versionCode		= 0;
	/**
	 * Cached version name. "0" or null means it has not been read yet and makes getVersionName
	 * read the package info again.
	 */
	private static String			versionName		= "0";
	/**
	 * Start time in milliseconds for each timing name that is between userTimingStart and
	 * userTimingStop. It is touched only by those two synchronized methods.
	 */
	private static Hashtable<String, Long>	hashMeasureTime	= new Hashtable<String, Long>(2);

	//used by encodeHexString
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * The result is inclusive at both ends: nextInt(max - min + 1) yields 0..max-min, then min is
	 * added. For example, min 3 and max 5 gives nextInt(3), so 0..2, then 3..5. max must not be
	 * below min, or nextInt receives a bound of 0 or less and throws IllegalArgumentException. A
	 * new Random is created on each call.
	 */
	public static int getRandomInt(int min, int max)
	{
		Random randomGenerator = new Random();
		int randomInt = randomGenerator.nextInt((max - min) + 1) + min;

		return randomInt;
	}
    
	/**
	 * Returns distinct values from 0..listLength-1 in random order, at most
	 * amountOfRandomNumbersNeeded of them. For example, listLength 5 and amount 3 might shuffle to
	 * [3,0,4,1,2] and return [3,0,4]. An amount larger than listLength returns every index.
	 * listLength 0 returns an empty array. A negative amount makes the array size negative, which
	 * throws.
	 */
	public static int[] getListOfRandomInts(int listLength, int amountOfRandomNumbersNeeded)
	{
		ArrayList<Integer> arrayList = new ArrayList<Integer>();

		for (int i = 0; i < listLength; i++)
		{
			arrayList.add(Integer.valueOf(i));
		}

		// Shuffling the whole list and then taking a prefix is what keeps the picks free of
		// repeats.
		Collections.shuffle(arrayList);
		int[] arrResult = new int[Math.min(arrayList.size(), amountOfRandomNumbersNeeded)];

		for (int i = 0; i < arrResult.length; i++)
		{
			arrResult[i] = arrayList.get(i).intValue();
		}

		return arrResult;
	}

	/** rounding a float and returning a double */
	public static double roundFloat(float value, int places)
	{
		// A negative places would make Math.pow return a fraction that casts to a long factor of
		// 0, and the division below would then fail.
		if (places < 0) { throw new IllegalArgumentException(); }

		// The factor is 10^places. For example, value 2.346f with places 2 gives factor 100,
		// Math.round(234.6) = 235, and 235 / 100.0 = 2.35. The multiplication is done in float, so
		// the result carries float precision.
		long factor = (long) Math.pow(10, places);
		long tmp = Math.round(value * factor);
		return (double) tmp / factor;
	}

	/**
	 * Shortens a count to at most one decimal plus a suffix for each power of 1000. The digits are
	 * counted on the absolute value, and the sign of the number is kept.
	 */
	public static String formatNumber(long number)
	{
		String result = "" + Math.abs(number);

		String[] suffix = new String[] { "", "K", "M", "G", "T", "P", "E", "Z", "Y" };
		// i is the number of three-digit groups after the first, which also indexes the suffix
		// array. "999" has length 3, so i = 0. "1234" has length 4, so i = 1. "1500000" has length
		// 7, so i = 2. The largest long has 19 digits, giving i = 6, which is still inside the
		// array.
		int i = (result.length() - 1) / 3;
		// The signed number is divided, so negatives keep their sign. For example, 1234 gives
		// 1.234 and -1234 gives -1.234.
		double resultNumber = number / Math.pow(10, i * 3);

		// This truncates to one decimal instead of rounding. For example, 1999 gives 1.999, which
		// becomes 19 and then 1.9, so the result is "1.9K".
		resultNumber = (long) (resultNumber * 10) / 10d;

		result = "" + resultNumber;
		// Drops a trailing ".0" so whole values carry no decimal. For example, 1000 gives "1.0",
		// then "1", then "1K". Zero gives "0.0", then "0".
		result = result.replace(".0", "");
		result += suffix[i];

		return result;
	}

	/**
	 * Showing the keyboard is posted to the view's queue; hiding it happens at once. Both paths
	 * read the input method service from the given context.
	 */
	public static void setKeyboardVisible(final Context context, final EditText editText, boolean isVisible)
	{
		if (isVisible)
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					editText.requestFocus();

					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
				}
			};

			// The same runnable is posted twice, once as soon as the queue reaches it and again
			// 150 ms later. The second run repeats requestFocus and showSoftInput, which gives a
			// second attempt if the first came before the view could take input.
			editText.post(runnable);
			editText.postDelayed(runnable, 150);
		}
		else
		{
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hiding needs only the window token, so there is no focus step and no delay.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Changes both the JVM default locale and the resource configuration. Strings loaded after
	 * this call come from the new language, while views that are already inflated keep the text
	 * they were given.
	 */
	public static void setLanguage(Context context, String languageCode)
	{
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);

		// A fresh Configuration holds only the new locale when it is passed to
		// updateConfiguration.
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * Picks "ar" when the SIM's country is in R.array.ar_country. Otherwise it picks "ar" or "es"
	 * from the device locale's language, and anything else gives "en". The SIM country is checked
	 * first, so a device set to Spanish with a SIM from a listed country still gets "ar".
	 */
	public static String getDefaultLanguage(Activity activity)
	{
		String resultString = "en";
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimCountryIso returns a lowercase code, or an empty one without a SIM. It is
		// upper-cased because contains() compares exactly, so the resource array must hold
		// uppercase codes.
		String countryCode = tm.getSimCountryIso().toUpperCase();

		if (Arrays.asList(activity.getResources().getStringArray(R.array.ar_country)).contains(countryCode))
		{
			resultString = "ar";
		}
		else if (activity.getResources().getConfiguration().locale.getLanguage().compareTo("ar") == 0)
		{
			resultString = "ar";
		}
		else if (activity.getResources().getConfiguration().locale.getLanguage().compareTo("es") == 0)
		{
			resultString = "es";
		}
		else if (activity.getResources().getConfiguration().locale.getLanguage().compareTo("es") == 0)
		{
			resultString = "es";
		}

		return resultString;
	}

	/**
	 * Maps the stored device_language onto the three languages the app handles. For example, "fr",
	 * or a missing value whose default is "en", both give "en".
	 */
	public static String getAppSupportedLanguage(Context context)
	{
		String deviceLanguage = UtilsLocalStorage.getLocalStorageString(context, "settings", "device_language", "en");

		if (deviceLanguage.equals("ar"))
		{
			deviceLanguage = "ar";
		}
		else if (deviceLanguage.equals("es"))
		{
			deviceLanguage = "es";
		}
		else
		{
			deviceLanguage = "en";
		}

		return deviceLanguage;
	}

	/**
	 * Formats the instant in the device's default time zone. With isForcedENNumerals the English
	 * locale is used, so digits are Western and names are English; otherwise the default locale
	 * decides both. Any exception, such as an invalid pattern or a null format, leaves the result
	 * as "".
	 */
	public static String getDateFromMilliseconds(long milliSeconds, String format, boolean isForcedENNumerals)
	{
		String s = "";

		try
		{
			TimeZone tz = TimeZone.getDefault();
			Calendar calendar = Calendar.getInstance(tz);
			calendar.setTimeInMillis(milliSeconds);

			SimpleDateFormat sdf;
			if (isForcedENNumerals)
			{
				sdf = new SimpleDateFormat(format, new Locale("en"));
			}
			else
			{
				sdf = new SimpleDateFormat(format);
			}

			Date currentTimeZone = calendar.getTime();
			s = sdf.format(currentTimeZone);
		}
		catch (Exception e)
		{
		}

		return s;
	}

	/**
	 * Splits a duration into [millis, seconds, minutes, hours, days, weeks, months, years]. The
	 * first four are remainders within their larger unit. Days is the total, and weeks, months and
	 * years are derived from days using 7-, 30- and 365-day units. For example, 90,061,001 ms
	 * gives 1, 1, 1, 1, 1, 0, 0, 0.
	 */
	public static long[] getTimeParts(long milliSeconds)
	{
		long millis = (milliSeconds / 1) % 1000;
		long seconds = (milliSeconds / 1000) % 60;
		long minutes = (milliSeconds / (60 * 1000)) % 60;
		long hours = (milliSeconds / (60 * 60 * 1000)) % 24;
		// 24*60*60*1000 = 86,400,000 fits in an int, so this product does not overflow before the
		// division.
		long days = (milliSeconds / (24 * 60 * 60 * 1000));
		long weeks = days / 7;
		long months = days / 30;
		long years = days / 365;

		long result[] = new long[] { millis, seconds, minutes, hours, days, weeks, months, years };
		return result;
	}

	public static String formatDate(Date date)
	{
		// The pattern gives a short weekday, month and day with a 24-hour time, in the default
		// locale.
		return formatDate(date, "EEE MMM d HH:mm");
	}

	/**
	 * A null date gives "" instead of throwing. Otherwise the date is formatted in the default
	 * locale and time zone.
	 */
	public static String formatDate(Date date, String format)
	{
		String s = null;
		if (date == null)
		{
			s = "";
		}
		else
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			s = sdf.format(date);
		}

		return s;
	}

	public static String formatMillis(long milliSeconds, String dateFormat)
	{
		String s = null;

		// Negative millis return "", so callers can pass -1 for "no time". Zero is formatted as
		// the epoch.
		if (milliSeconds < 0)
		{
			s = "";
		}
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milliSeconds);

			s = formatter.format(calendar.getTime());
		}

		return s;
	}

	public static String formatMillisToTime(long milliSeconds)
	{
		// "HH:mm" is a 24-hour clock, so 3:05 pm shows as "15:05".
		return formatMillis(milliSeconds, "HH:mm");
	}

	public static String formatMillisToDate(long milliSeconds)
	{
		return formatMillis(milliSeconds, "dd-MM-yyyy");
	}

	public static String formatMillisToFullDate(long milliSeconds)
	{
		// Time first, then the date with the month's short name from the default locale.
		return formatMillis(milliSeconds, "HH:mm dd-MMM-yyyy");
	}

	public static String formatMillisToCanonicalDate(long milliSeconds)
	{
		return formatMillis(milliSeconds, "MMM dd, yyyy HH:mm");
	}

	/**
	 * Each timestamp is floored to whole days since the epoch, which are UTC day boundaries, and
	 * the two are subtracted. The result counts UTC midnights crossed, not 24-hour spans. For
	 * example, 23:00 UTC one day and 01:00 UTC the next gives 1, although only two hours passed.
	 * The result is positive when the second timestamp is later.
	 */
	public static long getTimeDifferenceInDays(long milliSeconds1, long milliSeconds2)
	{
		long days1 = (milliSeconds1 / (1000 * 60 * 60 * 24));
		long days2 = (milliSeconds2 / (1000 * 60 * 60 * 24));
		long difference = days2 - days1;

		return difference;
	}

	/**
	 * Restarts the app into the splash or home activity and ends the process; the calling thread
	 * does not return. Without a current activity it only reports and exits. acraReport, when
	 * given, is sent as a silent ACRA exception just before exit, in both paths.
	 */
	public static void restartApp(final Context context, final JSONObject acraReport)
	{
		final Activity currentActivity = Globals.currentActivity;

		if (currentActivity == null)
		{
			UtilsDebug.logE(TAG, "=================================================");
			UtilsDebug.logE(TAG, "restartApp - exit application");
			UtilsDebug.logE(TAG, "=================================================");

			// The JSON travels as the message of a plain Exception, so the report reaches the
			// crash reporter without a crash.
			if (acraReport != null) ACRA.getErrorReporter().handleSilentException(new Exception(acraReport.toString()));

			System.exit(0);
			return;
		}
		
		UtilsDebug.logE(TAG, "=================================================");
		UtilsDebug.logE(TAG, "restartApp - restarting application");
		UtilsDebug.logE(TAG, "=================================================");

		// Activity.runOnUiThread runs the block at once when already on the UI thread and queues
		// it otherwise. Either way the process ends in the System.exit inside it.
		currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Holds the same lock that sendReferrer uses around the stored install referrer,
				// so the restart and exit wait for an ongoing read or write of it.
				synchronized (ChatMahal.class)
				{
					boolean isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false);

					Class<?> cls = null;
					// Until phone validation is stored as completed, the restart goes back to the
					// splash flow.
					if (!isPhoneValidationCompleted)
					{
						cls = ActivitySplash.class;
					}
					else
					{
						cls = ActivityHome.class;
					}

					// makeRestartActivityTask builds an intent that clears the existing task and
					// makes cls its root activity.
					Intent intent = IntentCompat.makeRestartActivityTask(new Intent(context, cls).getComponent());
					Bundle extra = currentActivity.getIntent().getExtras();
					Uri intentUri = currentActivity.getIntent().getData();

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (extra != null)
					{
						// Extras are forwarded only when the current intent's retries is 0 or
						// missing, and the new intent gets retries = 1. A restart from an activity
						// launched that way copies no extras, so the same extras are not replayed
						// across repeated restarts.
						int retries = extra.getInt("retries", 0);
						if (retries == 0)
						{
							intent.putExtras(extra);
							retries++;
							intent.putExtra("retries", retries);
						}

					}

					// The data URI is carried on every restart, unlike the extras.
					if (intentUri != null)
					{
						intent.setData(intentUri);
					}
					
					context.startActivity(intent);

					if (acraReport != null) ACRA.getErrorReporter().handleSilentException(new Exception(acraReport.toString()));
					// The process exits while still holding the ChatMahal.class lock.
					System.exit(0);
				}
			}
		});

		// block the calling thread until the process is killed on the UI thread
		while (true)
		{
			// SystemClock.sleep ignores interrupts, so interrupting this thread does not end the
			// loop; only the exit does.
			SystemClock.sleep(50);
		}
	}

	public static void requestCloudBackup(Context context)
	{
		// dataChanged only tells the backup manager that data changed; the backup itself runs
		// later, when the platform schedules it.
		BackupManager bm = new BackupManager(context);
		bm.dataChanged();
	}

	/**
	 * Plays an animation resource on the view after clearing any animation already running on it.
	 * Either callback may be null. onAnimationStart and onAnimationEnd are forwarded from the
	 * listener, and repeats are ignored.
	 */
	public static void performAnimation(int animId, final View view, final Runnable onAnimationStart, final Runnable onAnimationEnd)
	{
		view.clearAnimation();

		Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (onAnimationStart != null) onAnimationStart.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (onAnimationEnd != null) onAnimationEnd.run();
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Runs a linear ValueAnimator from min to max. onUpdate receives the animator itself and the
	 * current value. This must be called on a thread with a Looper, which ValueAnimator requires.
	 */
	public static void performAnimation(long startDelay, long duration, int repeatCount, float min, float max, final RunnableArgs onUpdate)
	{
		// With a linear interpolator the value grows in step with time. For example, min 0, max
		// 100 and duration 1000 gives 50 at 500 ms. repeatCount 0 plays once, and
		// ValueAnimator.INFINITE keeps restarting from min. onUpdate must not be null.
		ValueAnimator animator = ValueAnimator.ofFloat(min, max);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				// getAnimatedValue returns a Float here because the animator was created with
				// ofFloat.
				float progress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
				// The animator is passed along so the callback can cancel it, for example on an
				// infinite repeat.
				onUpdate.run(valueAnimator, progress);
			}
		});

		animator.setInterpolator(new LinearInterpolator());
		animator.setStartDelay(startDelay);
		animator.setDuration(duration);
		animator.setRepeatCount(repeatCount);
		animator.setRepeatMode(ValueAnimator.RESTART);

		animator.start();
	}

	public static void performAnimationShake(View view, Runnable onAnimationStart, Runnable onAnimationEnd)
	{
		performAnimation(R.anim.shake, view, onAnimationStart, onAnimationEnd);
	}

	public static void performAnimationAppearDisappear(View view, final Runnable onAnimationStart, final Runnable onAnimationEnd)
	{
		// Resets the view property alpha first, because a view animation's alpha is multiplied by
		// it. A view left at 0 by performAnimationAlpha would otherwise stay invisible.
		view.setAlpha(1f);

		Animation animationAppearDissapear = AnimationUtils.loadAnimation(view.getContext(), R.anim.appear_dissapear);
		animationAppearDissapear.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (onAnimationStart != null) onAnimationStart.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (onAnimationEnd != null) onAnimationEnd.run();
			}
		});

		view.startAnimation(animationAppearDissapear);
	}

	public static void performAnimationCHCH(View view, final Runnable onAnimationStart, final Runnable onAnimationEnd)
	{
		performAnimation(R.anim.chch, view, onAnimationStart, onAnimationEnd);
	}

	public static void performAnimationPulsar(View view, final Runnable onAnimationStart, final Runnable onAnimationEnd)
	{
		performAnimation(R.anim.pulsar, view, onAnimationStart, onAnimationEnd);
	}

	/**
	 * Animates the layout height from its current value up to the height the content wants at the
	 * current width. The view must already be laid out, because getWidth() sets the width used for
	 * measuring. For example, current height 0 and measured height 120 gives a height of 60
	 * halfway through.
	 */
	public static void performAnimationExpandView(final View view, long startOffset, long duration, final Runnable onAnimationEnd)
	{
		view.clearAnimation();

		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
		// Exact width with an unspecified height asks the view for its natural height at that
		// width.
		view.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		final int initialHeight = view.getHeight();
		// This holds the height still to add, not the final height. initialHeight plus
		// targetHeight is the measured height.
		final int targetHeight = view.getMeasuredHeight() - initialHeight;
		// A one-element array serves as a mutable counter that the anonymous Animation can change.
		// It makes onAnimationEnd run at most once even if the final frame is applied more than
		// once.
		final int[] onAnimationEndCounter = new int[] { 0 };

		final Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				view.getLayoutParams().height = initialHeight + (int) (targetHeight * interpolatedTime);
				view.requestLayout();

				// The exact comparison works because the animation's normalized time is clamped to
				// 1.0 at the end and the interpolator is linear.
				if (interpolatedTime == 1)
				{
					if (onAnimationEnd != null && onAnimationEndCounter[0] == 0)
					{
						onAnimationEndCounter[0]++;
						onAnimationEnd.run();
					}
				}
			}

			@Override
			public boolean willChangeBounds() 
			{
				return true;
			}
		};

		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		animation.setInterpolator(new LinearInterpolator());
		view.startAnimation(animation);
		view.invalidate();
	}

	/**
	 * Shrinks the layout height linearly from its last measured height to 0. For example, 200 px
	 * at interpolatedTime 0.25 gives 200 - 50 = 150. The height stays 0 afterwards; nothing
	 * restores it.
	 */
	public static void performAnimationCollapseView(final View view, long startOffset, long duration, final Runnable onAnimationEnd)
	{
		view.clearAnimation();
		// Measured height from the last layout pass. Before the first layout it is 0, and the
		// animation changes nothing.
		final int initialHeight = view.getMeasuredHeight();

		final int[] onAnimationEndCounter = new int[] { 0 };

		final Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				view.requestLayout();

				if (interpolatedTime == 1)
				{
					if (onAnimationEnd != null && onAnimationEndCounter[0] == 0)
					{
						onAnimationEndCounter[0]++;
						onAnimationEnd.run();
					}
				}
			}

			@Override
			public boolean willChangeBounds() 
			{
				return true;
			}
		};

		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		animation.setInterpolator(new LinearInterpolator());
		view.startAnimation(animation);
		view.invalidate();
	}

	/**
	 * Moves the view's translation, not its layout position, from (fromX, fromY) to (toX, toY).
	 * The start values are set at once, so the view jumps there even before startOffset runs out.
	 */
	public static void performAnimationTranslate(final View view, long startOffset, long duration, final float fromX, final float fromY, final float toX, final float toY, final Runnable onAnimationEnd)
	{
		view.clearAnimation();
		view.setTranslationX(fromX);
		view.setTranslationY(fromY);

		final Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// Linear blend, for example fromY 0 and toY -100 at interpolatedTime 0.3 gives
				// -30. The translation property is set directly, so the final value stays after
				// the animation ends.
				view.setTranslationX(fromX + (toX - fromX) * interpolatedTime);
				view.setTranslationY(fromY + (toY - fromY) * interpolatedTime);
				view.requestLayout();

				if (interpolatedTime == 1)
				{
					if (onAnimationEnd != null)
					{
						onAnimationEnd.run();
					}
				}
			}

			@Override
			public boolean willChangeBounds() 
			{
				return true;
			}
		};

		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		animation.setInterpolator(new LinearInterpolator());
		view.startAnimation(animation);
		view.invalidate();
	}

	/**
	 * Fades by setting the view's alpha property on each frame, so the final alpha persists
	 * afterwards. The start alpha is applied at once, before startOffset.
	 */
	public static void performAnimationAlpha(final View view, long startOffset, long duration, final float fromAlpha, final float toAlpha, final Runnable onAnimationEnd)
	{
		view.clearAnimation();
		view.setAlpha(fromAlpha);

		final Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// For example, from 1 to 0 at interpolatedTime 0.25 gives 0.75.
				view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * interpolatedTime);
				view.requestLayout();

				if (interpolatedTime == 1)
				{
					if (onAnimationEnd != null)
					{
						onAnimationEnd.run();
					}
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		animation.setInterpolator(new LinearInterpolator());
		view.startAnimation(animation);
		view.invalidate();
	}

	/**
	 * Animates translation and layout width and height together. Width and height are pixel values
	 * written into the layout params and truncated to int on each frame. For example, fromW 100
	 * and toW 300 at interpolatedTime 0.5 gives 200.
	 */
	public static void performAnimationXYWH(final View view, long startOffset, long duration, final float fromX, final float fromY, final float fromW, final float fromH, final float toX, final float toY, final float toW, final float toH, final Runnable onAnimationEnd)
	{
		view.clearAnimation();
		// Only the translation is preset; the size keeps its current value until the first frame
		// is applied.
		view.setTranslationX(fromX);
		view.setTranslationY(fromY);

		final Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				view.setTranslationX(fromX + (toX - fromX) * interpolatedTime);
				view.setTranslationY(fromY + (toY - fromY) * interpolatedTime);
				view.getLayoutParams().width = (int) (fromW + (toW - fromW) * interpolatedTime);
				view.getLayoutParams().height = (int) (fromH + (toH - fromH) * interpolatedTime);
				view.requestLayout();

				if (interpolatedTime == 1)
				{
					if (onAnimationEnd != null)
					{
						onAnimationEnd.run();
					}
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		animation.setInterpolator(new LinearInterpolator());
		view.startAnimation(animation);
		view.invalidate();
	}

	/**
	 * Runs the runnable on the main thread. A non-null context must be an Activity, or the cast
	 * throws ClassCastException. With a null context the runnable is held until the app reports
	 * coming to the foreground.
	 */
	public static void runOnUiThread(final Context context, final Runnable runnable)
	{
		final Activity activity = (Activity) context;

		if (activity != null)
		{
			activity.runOnUiThread(runnable);
		}
		else
		{
			// The subscriber stays registered through false events. On the first true it removes
			// itself and posts the runnable to the main looper, so the runnable runs once.
			ChatMahal.getPubSubAppInForeground().subscribe(new PubSubRunnable()
			{
				@Override
				public void run(Object arg)
				{
					if ((Boolean) arg)
					{
						ChatMahal.getPubSubAppInForeground().unsubscribe(this);
						new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
					}
				}
			});
		}
	}

	/**
	 * The returned promise is fulfilled with null right after the runnable finishes on the UI
	 * thread. The context must be a non-null Activity.
	 */
	public static Promise runOnUiThreadWithPromise(final Context context, final Runnable runnable)
	{
		Activity activity = (Activity) context;
		final Promise promise = new Promise();

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				promise.fulfill(null);
			}
		});

		return promise;
	}

	/**
	 * Inside a Promise step it polls every 50 ms until the view has a nonzero width, which means
	 * it has been laid out, then dispatches through runOnUiThread. The view must eventually be
	 * laid out; until then the step keeps polling.
	 */
	public static void runOnUiThreadWhenViewReady(final Context context, final View view, final Runnable runnable)
	{
		new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				while (view.getWidth() == 0)
				{
					SystemClock.sleep(50);
				}

				Utils.runOnUiThread(context, runnable);
				return null;
			}
		}).fulfill(null);
	}

	/**
	 * True when every view has a nonzero width. An empty array gives true. The first zero width
	 * stops the scan.
	 */
	private static boolean isAllViewsReady(View[] views)
	{
		boolean isAllViewsReady = true;

		for (int i = 0; i < views.length; i++)
		{
			if (views[i].getWidth() == 0)
			{
				isAllViewsReady = false;
				break;
			}
		}

		return isAllViewsReady;
	}

	/**
	 * Globals.userId is the in-memory copy. An empty value counts as not cached, so local storage
	 * is read again on each call until a non-empty id is stored. Returns "" when none is stored.
	 */
	public static String getUserId()
	{
		String userId;

		if (Globals.userId != null && Globals.userId.length() > 0)
		{
			userId = Globals.userId;
		}
		else
		{
			Globals.userId = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "userId", "");
			userId = Globals.userId;
		}

		return userId;
	}
	
	/**
	 * Same caching rule as getUserId, for identity/candidateId.
	 */
	public static String getCandidateId()
	{
		String candidateId;
		
		if (Globals.candidateId != null && Globals.candidateId.length() > 0)
		{
			candidateId = Globals.candidateId;
		}
		else
		{
			Globals.candidateId = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "candidateId", "");
			candidateId = Globals.candidateId;
		}
		
		return candidateId;
	}

	/**
	 * Same caching rule, but the value comes from UtilsDevice.getDeviceId instead of local
	 * storage.
	 */
	public static String getAdId()
	{
		String adId;

		if (Globals.adId != null && Globals.adId.length() > 0)
		{
			adId = Globals.adId;
		}
		else
		{
			Globals.adId = UtilsDevice.getDeviceId(ChatMahal.getInstance().getApplicationContext());
			adId = Globals.adId;
		}

		return adId;
	}

	/**
	 * Same caching rule as getUserId, for identity/phoneNumber.
	 */
	public static String getPhoneNumber()
	{
		String phoneNumber;

		if (Globals.phoneNumber != null && Globals.phoneNumber.length() > 0)
		{
			phoneNumber = Globals.phoneNumber;
		}
		else
		{
			Globals.phoneNumber = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "phoneNumber", "");
			phoneNumber = Globals.phoneNumber;
		}

		return phoneNumber;
	}

	/**
	 * Same caching rule as getUserId, for identity/smsCode.
	 */
	public static String getSmsCode()
	{
		String smsCode;

		if (Globals.smsCode != null && Globals.smsCode.length() > 0)
		{
			smsCode = Globals.smsCode;
		}
		else
		{
			Globals.smsCode = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "smsCode", "");
			smsCode = Globals.smsCode;
		}

		return smsCode;
	}

	/**
	 * Picks the preview text for a message by media type. "picture" and "video" are replaced only
	 * when defaultMessage is empty, so a caption wins. Stickers, images, contacts and files always
	 * get the fixed text. Unknown types keep defaultMessage. mediaType and defaultMessage must not
	 * be null.
	 */
	public static String getMessageByMediaType(Context context, String mediaType, String defaultMessage)
	{
		String message = defaultMessage;

		if (mediaType.equals("sticker"))
		{
			message = context.getResources().getString(R.string.messages_users_chat_message_sticker);
		}
		else if (mediaType.equals("image"))
		{
			message = context.getResources().getString(R.string.messages_users_chat_message_picture);
		}
		else if (mediaType.equals("picture") && defaultMessage.length() == 0)
		{
			message = context.getResources().getString(R.string.messages_users_chat_message_picture);
		}
		else if (mediaType.equals("video") && defaultMessage.length() == 0)
		{
			message = context.getResources().getString(R.string.messages_users_chat_message_video);
		}
		else if (mediaType.equals("contact"))
		{
			message = context.getResources().getString(R.string.messages_users_chat_message_contact);
		}
		else if (mediaType.equals("file"))
		{
			message = context.getResources().getString(R.string.messages_users_chat_message_file);
		}

		return message;
	}

	/**
	 * Cached after the first successful read. If the package is not found, the cache stays 0, 0 is
	 * returned, and the next call tries again.
	 */
	public static int getVersionCode()
	{
		int versionCode;

		if (Utils.versionCode != 0)
		{
			versionCode = Utils.versionCode;
		}
		else
		{
			try
			{
				Utils.versionCode = ChatMahal.getInstance().getPackageManager().getPackageInfo(ChatMahal.getInstance().getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			versionCode = Utils.versionCode;
		}

		return versionCode;
	}

	/**
	 * Cached after the first read. If the read fails or yields null, the cached value is not a
	 * real name and the next call reads again.
	 */
	public static String getVersionName()
	{
		String versionName;

		if (Utils.versionName != null && !Utils.versionName.equals("0") )
		{
			versionName = Utils.versionName;
		}
		else
		{
			try
			{
				Utils.versionName = ChatMahal.getInstance().getPackageManager().getPackageInfo(ChatMahal.getInstance().getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			versionName = Utils.versionName;
		}

		return versionName;
	}

	/**
	 * Vibrates for 50 ms, then fades the view in and out. The context must be an Activity, and
	 * vibrating needs the VIBRATE permission.
	 */
	public static void showToolTip(Context context, View view)
	{
		Vibrator v = (Vibrator) ((Activity) context).getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(50);

		view.setAlpha(1f);

		Animation show = new AlphaAnimation(0.0f, 1.0f);
		show.setDuration(500);

		Animation hide = new AlphaAnimation(1.0f, 0.0f);
		hide.setDuration(500);
		hide.setStartOffset(1700);

		// The set multiplies both alphas. The show part goes from 0 to 1 over 0..500 ms, the view
		// holds, and the hide part fades it out over 1700..2200 ms. Fill after keeps the view
		// drawn at alpha 0 once the set ends, although its alpha property stays 1, until another
		// animation or clearAnimation replaces it.
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(show);
		as.addAnimation(hide);
		as.setFillBefore(true);
		as.setFillAfter(true);

		view.startAnimation(as);
	}
	
	/**
	 * Returns the first entry whose "name" equals name. Entries that are not objects are skipped.
	 * A null or empty array or name returns null.
	 */
	public static JSONObject getFeature(JSONArray features, String name)
	{
		if (features == null || features.length() == 0 || name == null || name.length() == 0) return null;
		
		for (int i = 0; i < features.length(); i++)
		{
			JSONObject feature = features.optJSONObject(i);
			if (feature != null)
			{
				if (feature.optString("name").equals(name))
				{
					return feature;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The blockedUsers object inside the "privateMessages" feature maps a user id to true. It is
	 * null when the feature or the key is missing.
	 */
	public static JSONObject getMessagingBlockedUsers()
	{
		JSONObject blockedUsers = null;
		
		JSONObject feature = Utils.getFeature(DataAccessLayerSettings.getFeatures(), "privateMessages");
		if (feature != null)
		{
			blockedUsers = feature.optJSONObject("blockedUsers");
		}
		
		return blockedUsers;
	}
	
	/**
	 * Updates the block state in two places: the settings object returned by
	 * getMessagingBlockedUsers, changed in place, and the server. Unblocking removes the key
	 * locally, while the server receives false. An empty or null userId does nothing.
	 */
	public static void updateBlockedUser(final String userId, final boolean isBlocked)
	{
		if (userId == null || userId.length() == 0) return;
		
		JSONObject blockedUsers = getMessagingBlockedUsers();
		if (blockedUsers != null)
		{
			if (isBlocked)
			{
				try
				{
					blockedUsers.put(userId, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				blockedUsers.remove(userId);
			}
		}
		
		// The first step sends {"privateMessagesSettings":{"blockedUsers":{userId:isBlocked}}}.
		// The second reloads settings so the local features match the server. A rejection is only
		// logged.
		new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				JSONObject data = new JSONObject();
				JSONObject blockedUser = new JSONObject();
				JSONObject blockedUsers = new JSONObject();
				
				try
				{
					blockedUser.put(userId, isBlocked);
					blockedUsers.put("blockedUsers", blockedUser);
					data.put("privateMessagesSettings", blockedUsers);
					
					DataAccessLayerUpdate.getData(data);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return null;
			}
		}).then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				DataAccessLayerSettings.getData();
				return null;
			}
		}).onReject(new PromiseRunnableReject()
		{
			@Override
			public void run(Exception exception)
			{
				UtilsDebug.logD(TAG, exception.toString());
			}
		}).fulfill(null);
	}

	/**
	 * Counts the messages of every chat whose isRead is false. A missing isRead counts as read.
	 * For example, two unread chats with 3 and 2 stored messages give 5.
	 */
	public static int getUnreadMessagesCount(String filesDir)
	{
		int unreadMessages = 0;

		JSONObject receivedMessages = DataBaseReceivedMessages.read(Utils.getUserId());
		if (receivedMessages == null)
		{
			unreadMessages = 0;
		}
		else
		{
			Iterator<?> iter = receivedMessages.keys();

			while (iter.hasNext())
			{
				String chatId = (String) iter.next();
				JSONObject chatObj = receivedMessages.optJSONObject(chatId);

				boolean isRead = chatObj.optBoolean("isRead", true);

				if (!isRead)
				{
					JSONArray messages = chatObj.optJSONArray("messages");
					if (messages != null && messages.length() > 0)
					{
						unreadMessages += messages.length();
					}
				}
			}
		}

		return unreadMessages;
	}

	/**
	 * In-memory copy of the engagement flag, so local storage is written once per process.
	 */
	private static boolean isUserEngaged = false;
	public static void setUserEngaged()
	{
		if (!isUserEngaged)
		{
			UtilsLocalStorage.setLocalStorageBoolean(Globals.context, "appRate", "isUserEngaged", true);
		}

		isUserEngaged = true;
	}

	/**
	 * Once the flag is set in this process, storage is not read again. A true stored by an earlier
	 * run also counts.
	 */
	public static boolean isUserEngaged()
	{
		boolean isUserEngagedStorage;
		if (isUserEngaged == true)
		{
			isUserEngagedStorage = true;
		}
		else
		{
			isUserEngagedStorage = UtilsLocalStorage.getLocalStorageBoolean(Globals.context, "appRate", "isUserEngaged", false);
		}

		return isUserEngagedStorage;
	}
	
	public static JSONArray getScreenshots(JSONObject app)
	{
		// Integer.MAX_VALUE means no limit.
		return getScreenshots(app, Integer.MAX_VALUE);
	}

	/**
	 * Collects screenshot URLs: portrait first, then landscape, with one counter so the limit
	 * applies to the combined list. The legacy "screenshots" array is read only when both new
	 * arrays are missing or empty. Empty strings are skipped and not counted. For example, limit 3
	 * with 2 portrait and 4 landscape entries gives 2 portrait and 1 landscape. A null app returns
	 * null; otherwise the result is never null.
	 */
	public static JSONArray getScreenshots(JSONObject app, int limit)
	{
		JSONArray screenshots = null;

		if (app == null)
		{
			screenshots = null;
		}
		else
		{
			screenshots = new JSONArray();
			boolean isLegacy = true;
			int counter = 0;

			JSONArray screenshotsPortrait = app.optJSONArray("screenshots_p");
			if (screenshotsPortrait != null && screenshotsPortrait.length() > 0)
			{
				isLegacy = false;

				for (int i = 0; i < screenshotsPortrait.length() && counter < limit; i++)
				{
					String screenshot = screenshotsPortrait.optString(i);
					if (screenshot != null && screenshot.length() > 0)
					{
						screenshots.put(screenshot);
						counter++;
					}
				}
			}

			JSONArray screenshotsLandscape = app.optJSONArray("screenshots_l");
			if (screenshotsLandscape != null && screenshotsLandscape.length() > 0)
			{
				isLegacy = false;

				for (int i = 0; i < screenshotsLandscape.length() && counter < limit; i++)
				{
					String screenshot = screenshotsLandscape.optString(i);
					if (screenshot != null && screenshot.length() > 0)
					{
						screenshots.put(screenshot);
						counter++;
					}
				}
			}

			if (isLegacy)
			{
				JSONArray screenshotsLegacy = app.optJSONArray("screenshots");
				if (screenshotsLegacy != null && screenshotsLegacy.length() > 0)
				{
					for (int i = 0; i < screenshotsLegacy.length() && counter < limit; i++)
					{
						String screenshot = screenshotsLegacy.optString(i);
						if (screenshot != null && screenshot.length() > 0)
						{
							screenshots.put(screenshot);
							counter++;
						}
					}
				}
			}
		}

		return screenshots;
	}

	/**
	 * While the timer is idle, stopLaunchTimer reports nothing.
	 */
	private static final int TIMER_STATUS_IDLE = 0;
	public static final int TIMER_STATUS_FIRST_LAUNCH = 1;
	public static final int TIMER_STATUS_LAUNCH = 2;

	private static int timerStatus = TIMER_STATUS_IDLE;
	private static long launchTime;

	/**
	 * Records the start time and which load is being timed. A later stop treats any nonzero status
	 * other than TIMER_STATUS_LAUNCH as a first launch.
	 */
	public static void startLaunchTimer(int status)
	{
		timerStatus = status;
		launchTime = System.currentTimeMillis();
	}

	public static void stopLaunchTimer(Context context)
	{
		if (timerStatus != TIMER_STATUS_IDLE)
		{
			// Sends the elapsed time since startLaunchTimer under "GeneralAppLoad" or
			// "FirstAppLoad". It then resets to idle, so only the first stop after a start
			// reports.
			UtilsTracking.sendGATiming(context, (timerStatus == TIMER_STATUS_LAUNCH ? "GeneralAppLoad" : "FirstAppLoad"), System.currentTimeMillis() - launchTime, "", "");
			timerStatus = TIMER_STATUS_IDLE;
		}
	}

	/**
	 * A second start under the same name is logged and ignored, and the original start time is
	 * kept.
	 */
	public synchronized static void userTimingStart(String name)
	{
		if (hashMeasureTime.containsKey(name))
		{
			UtilsDebug.logE("UserTiming - start error - " + name, "you need to stop this item first before starting");
		}
		else
		{
			hashMeasureTime.put(name, System.currentTimeMillis());
		}
	}

	/**
	 * A stop without a start is only logged. Otherwise the elapsed time is sent under category,
	 * and the name, which is used only as the key, is freed for a new start.
	 */
	public synchronized static void userTimingStop(Context context, String name, String category)
	{
		if (!hashMeasureTime.containsKey(name))
		{
			UtilsDebug.logE("UserTiming - stop error - " + name, "you need to start this item first before stopping");
		}
		else
		{
			UtilsTracking.sendGATiming(context, category, System.currentTimeMillis() - hashMeasureTime.get(name), "", "");
			hashMeasureTime.remove(name);
		}
	}

	/**
	 * On Lollipop and later, pads the view's top by 24 dp so its content starts below the status
	 * bar, and sets the status bar color. Earlier versions are left alone.
	 */
	public static void fixStatusBarHeight(Context context, View view)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		view.setPadding(0, (int) UtilsScreen.convertDpToPixel(context, 24), 0, 0);
		UtilsScreen.setStatusBarColor(context, Color.parseColor("#40000000"));
	}

	/**
	 * On Lollipop and later, lets the view fit system windows and resets its margins. The top
	 * margin is computed from 0 dp, so it ends up 0. The view's layout params must be
	 * FrameLayout.LayoutParams, or the cast throws.
	 */
	public static void makeBottomLayoutFloatOverSoftKeyboard(Context context, View view)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		view.setFitsSystemWindows(true);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		int top = (int) UtilsScreen.convertDpToPixel(context, 0);
		params.setMargins(0, -top, 0, 0);
		view.setLayoutParams(params);
	}

	public static String getCurrentStackTrace()
	{
		return getCurrentStackTrace(Thread.currentThread().getStackTrace());
	}

	public static String getCurrentStackTrace(Exception ex)
	{
		// Puts the exception's own toString() line above its formatted frames.
		return ex.toString() + "\n" + getCurrentStackTrace(ex.getStackTrace());
	}

	public static String getCurrentStackTrace(StackTraceElement[] stackTraceElement)
	{
		// Arrays.toString gives "[a, b]". The replacements put each frame on its own tab-indented
		// line between brackets, then the current thread's name is appended after a blank line.
		// With the exception overload, that is the thread doing the formatting, not the one that
		// threw.
		return Arrays.toString(stackTraceElement).replaceAll("\\[", "[\n\t").replaceAll(", ", "\n\t").replaceAll("]", "\n]") + "\n\n" + Thread.currentThread().getName();
	}

	/**
	 * Case-insensitive greedy subsequence match that returns the positions in text used for each
	 * matched character of search. For example, "ac" in "AbC" gives [0, 2]. When a character is
	 * not found, j reaches the end, so the later characters match nothing and the list is shorter
	 * than search. Callers can compare its size with search.length() to tell a full match.
	 */
	public static ArrayList<Integer> fuzzySearch(String search, String text)
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		int j = 0;

		for(int i = 0; i < search.length(); i++)
		{
			while(j < text.length())
			{
				if(Character.toLowerCase(search.charAt(i)) == Character.toLowerCase(text.charAt(j)))
				{
					result.add(j);
					j++;
					break;
				}

				j++;
			}
		}

		return result;
	}

	/**
	 * Lowercases while keeping one character per original character. When full lowercasing changes
	 * the length, as with U+0130, which lowercases to two characters, the string is rebuilt from
	 * the first character of each character's lowercase form. Positions then match the original,
	 * as fuzzySearch positions need.
	 */
	public static String toLowerCase(String str)
	{
		String result = str.toLowerCase();

		if (result.length() != str.length())
		{
			result = "";

			for (int i = 0; i < str.length(); i++)
			{
				String char1 = str.substring(i, i + 1).toLowerCase();
				result = result + char1.substring(0, 1);
			}
		}

		return result;
	}

	public static void startMonitor(Context context)
	{
	}

	public static void startDriveBackupService(Context context)
	{
		// Starts the backup service only when no running service has its class name, so a running
		// one is not started again.
		if (!isServiceRunning(context, ServiceDriveBackup.class.getName()))
		{
			context.startService(new Intent(context, ServiceDriveBackup.class));
		}
	}

	public static void startServiceSmsMmsListener(Context context, String stringToFind, String origin)
	{
		// The service receives the string to look for and the caller's origin as the extras
		// "stringToFind" and "origin".
		Intent serviceIntent = new Intent(context, ServiceSmsMmsListener.class);
		serviceIntent.putExtra("stringToFind", stringToFind);
		serviceIntent.putExtra("origin", origin);
		context.startService(serviceIntent);
	}
	
	/**
	 * Matches on the fully qualified class name of each running service.
	 * getRunningServices(Integer.MAX_VALUE) asks for the whole list.
	 */
	public static boolean isServiceRunning(Context context, String name)
	{
		boolean isRunning = false;

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServicesInfo = manager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServicesInfo)
		{
			if (name.equals(runningServiceInfo.service.getClassName()))
			{
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

	/**
	 * Asks the given DNS server directly and returns the IPv4 addresses from the A records in the
	 * answer. Any failure or non-successful result gives an empty array, with non-successful
	 * result codes logged by name.
	 */
	public static JSONArray nslookup(String host, String server)
	{
		JSONArray hostList = new JSONArray();

		try
		{
			Lookup lookup = new Lookup(host);
			Resolver resolver = new SimpleResolver(server);
			// The timeout is in seconds, so each query waits at most 7 s for the server.
			resolver.setTimeout(7);
			lookup.setResolver(resolver);
			// With null the lookup gets its own empty cache, so earlier answers held in the shared
			// default cache are not reused.
			lookup.setCache(null);
			Record[] records = lookup.run();

			if (lookup.getResult() == Lookup.SUCCESSFUL)
			{
				String responseMessage = null;

				for (int i = 0; i < records.length; i++)
				{
					if (records[i] instanceof TXTRecord)
					{
						TXTRecord txt = (TXTRecord) records[i];

						for (Iterator<?> j = txt.getStrings().iterator(); j.hasNext();)
						{
							responseMessage += (String) j.next();
						}

					}
					else if (records[i] instanceof ARecord)
					{
						String hostAddress = ((ARecord) records[i]).getAddress().getHostAddress();
						hostList.put(hostAddress);
					}
				}
			}
			else
			{
				String lookupResult = "";

				switch (lookup.getResult())
				{
					case Lookup.SUCCESSFUL:         { lookupResult = "SUCCESSFUL"; break; }
					case Lookup.UNRECOVERABLE:      { lookupResult = "UNRECOVERABLE"; break; }
					case Lookup.TRY_AGAIN:          { lookupResult = "TRY_AGAIN"; break; }
					case Lookup.HOST_NOT_FOUND:     { lookupResult = "HOST_NOT_FOUND"; break; }
					case Lookup.TYPE_NOT_FOUND:     { lookupResult = "TYPE_NOT_FOUND"; break; }
				}

				UtilsDebug.logD(TAG, "lookup result: " + lookupResult);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return hostList;
	}

	public static JSONArray nslookupPost1(String host)
	{
		JSONArray hostList = new JSONArray();
		
		JSONObject args = UtilsJSON.createJSONObjectFromList("dns", host, "submit", "Go%C2%A0%C2%BB");
		
		HttpRequest httpRequest = new HttpRequest();
        JSONObject responseJSON = httpRequest.getData("http://www.lookupserver.com/dns", args, 2, false, false);
		// A missing "response" gives "", so no addresses are found.
		String response = responseJSON.optString("response", "");
		
		Pattern pattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(response);

        while (matcher.find())
        {
        	String match = matcher.group(0);
        	hostList.put(match);
        }
        
        return UtilsJSON.JSONArrayRemoveItems(hostList, "127.0.0.0", "127.0.0.1");
	}
	
	/**
	 * Same extraction as nslookupPost1, from a different lookup page that receives the host under
	 * "host".
	 */
	public static JSONArray nslookupPost2(String host)
	{
		JSONArray hostList = new JSONArray();
		
		JSONObject args = UtilsJSON.createJSONObjectFromList("host", host);

		HttpRequest httpRequest = new HttpRequest();
        JSONObject responseJSON = httpRequest.getData("http://ping.eu/action.php?atype=3", args, 2, false, false);
		String response = responseJSON.optString("response", "");
		
		Pattern pattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(response);

        while (matcher.find())
        {
        	String match = matcher.group(0);
        	hostList.put(match);
        }
        
        return UtilsJSON.JSONArrayRemoveItems(hostList, "127.0.0.0", "127.0.0.1");
	}

	/**
	 * Returns the first code point of text as lowercase hex without padding. For example, "A"
	 * gives "41", and the surrogate pair of U+1F600 gives "1f600". text must not be empty.
	 */
	public static String convertUTF16toUTF32(String text)
	{
		String utf32 = Integer.toString(Character.codePointAt(text, 0), 16);
		return utf32;
	}

	/**
	 * Inverse of convertUTF16toUTF32 for an int code point. For example, 0x41 gives "A", and
	 * 0x1F600 gives a two-char surrogate pair. A value outside the Unicode range throws
	 * IllegalArgumentException.
	 */
	public static String convertUTF32toUTF16(int hex)
	{
		String utf16 = new String(Character.toChars(hex));
		return utf16;
	}
	
	/**
	 * Hides the toolbar while the list scrolls one way and shows it while it scrolls the other.
	 * The toolbar's tag stores the last state (1 hidden, 2 shown, 0 or none neutral), so each
	 * scroll event does not restart the same 200 ms animation. Hiding waits until the list has
	 * scrolled at least half the tab height.
	 */
	public static void setToolbarPositionForScroll(Context context, ComponentListView componentListView, ComponentMenuBar componentMenuBar, View subMenu)
	{
		if (componentMenuBar != null)
		{
			RelativeLayout layoutToolbar = (RelativeLayout) componentMenuBar.getParent();
			// The menu bar's parent must be a RelativeLayout whose first child is the
			// ComponentTabs, or the cast throws. With no children, getChildAt returns null and the
			// tab height stays 0.
			ComponentTabs componentTabs = (ComponentTabs) layoutToolbar.getChildAt(0);
			
			int heightStatusBar = UtilsScreen.getStatusBarHeight(context);
			int heightMenuBar = componentMenuBar.getHeight();
			int heightTabs = 0;
			int heightSubMenu = 0;

			if (componentTabs != null) heightTabs = componentTabs.getHeight();
			if (subMenu != null) heightSubMenu = subMenu.getHeight();
			
			int scrollDirection = componentListView.getListView().getScrollDirection();
			int scrollTop = componentListView.getListView().getScrollOffsetTop();
			int state = 0;

			if (layoutToolbar.getTag() != null)
			{
				// The tag must hold an Integer, because it is cast back here.
				state = (Integer) layoutToolbar.getTag();
			}

			if (scrollDirection == -1 && state != 1 && scrollTop >= (heightTabs / 2))
			{
				layoutToolbar.setTag(1);
				// Shifts the toolbar up by the menu bar height less the status bar height. For
				// example, status bar 24 px and menu bar 56 px gives -32 px. The menu bar fades to
				// 0 at the same time.
				performAnimationTranslate(layoutToolbar, 0, 200, 0, layoutToolbar.getTranslationY(), 0, heightStatusBar - heightMenuBar, null);
				performAnimationAlpha(componentMenuBar, 0, 200, componentMenuBar.getAlpha(), 0, null);
				
				if (subMenu != null)
				{
					// The sub menu moves up by its own height as well.
					performAnimationTranslate(subMenu, 0, 200, 0, subMenu.getTranslationY(), 0, heightStatusBar - heightMenuBar - heightSubMenu, null);
				}
			}
			else if (scrollDirection == 1 && state != 2)
			{
				layoutToolbar.setTag(2);
				performAnimationTranslate(layoutToolbar, 0, 200, 0, layoutToolbar.getTranslationY(), 0, 0, null);
				performAnimationAlpha(componentMenuBar, 0, 200, componentMenuBar.getAlpha(), 1, null);
				
				if (subMenu != null)
				{
					performAnimationTranslate(subMenu, 0, 200, 0, subMenu.getTranslationY(), 0, 0, null);
				}
			}
		}
	}
	
	/**
	 * Brings the toolbar, menu bar and sub menu back to their shown position. The tag is reset to
	 * 0, which matches neither 1 nor 2, so the next scroll can hide or show again.
	 */
	public static void fixToolbarPositionForScroll(Context context, ComponentMenuBar componentMenuBar, View subMenuBar)
	{
		if (componentMenuBar != null)
		{
			RelativeLayout layoutToolbar = (RelativeLayout) componentMenuBar.getParent();
			int state = 0;

			if (layoutToolbar.getTag() != null)
			{
				state = (Integer) layoutToolbar.getTag();
			}
			
			layoutToolbar.setTag(0);
			performAnimationTranslate(layoutToolbar, 0, 200, 0, layoutToolbar.getTranslationY(), 0, 0, null);
			performAnimationAlpha(componentMenuBar, 0, 200, componentMenuBar.getAlpha(), 1, null);
			
			if (subMenuBar != null)
			{
				performAnimationTranslate(subMenuBar, 0, 200, 0, subMenuBar.getTranslationY(), 0, 0, null);
			}
		}
	}
	
	/**
	 * Logs, for each signing certificate of the package, its SHA-1 digest in two forms: Base64,
	 * and colon-separated lowercase hex. "SHA" is the Java name for SHA-1.
	 */
	public static void showFacebookAndGooglePlusHashNumbers(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo("com.nordero.chat", PackageManager.GET_SIGNATURES);
			
			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				byte[] data = md.digest();
				UtilsDebug.logD("Facebook KeyHash:", Base64.encodeToString(data, Base64.DEFAULT));
				
				StringBuffer sb = new StringBuffer();
                for (int i=0; i<data.length; i++)
                {
                	// Adding 0x100 forces three hex digits, and substring(1) keeps the last two
                	// with a leading zero. For example, byte 0x0a gives 0x10a, then "10a", then
                	// "0a". Each byte is followed by a colon, including the last.
                	sb.append(Integer.toString((data[i]&0xff) + 0x100, 16).substring(1));
                	sb.append(":");
                }
                
                UtilsDebug.logD("GooglePlus KeyHash:", sb.toString());
			}
		}
		catch (Exception e)
		{
			UtilsDebug.logE(TAG, e.getMessage());
		}
	}
	
	public static Bitmap getBitmapFrameFromVideo(String mediaUri)
	{
		Bitmap bitmap = UtilsVideo.getBitmapFrameFromVideo(mediaUri, 1000);
		return bitmap;
	}

	/**
	 * Groups calls by phone number and counts them, then sorts the groups by callAmount. Calls
	 * without a number or a name are skipped, and the name from a number's first call is kept. The
	 * loop stops as soon as amount distinct numbers exist. For example, amount 2 with calls A, A,
	 * B, A, C stops after B and gives A:2 and B:1.
	 */
	public static JSONArray getTopCallLog(JSONArray callLog, int amount)
	{
		JSONObject callLogGroup = new JSONObject();

		for (int i = 0; i < callLog.length() && callLogGroup.length() < amount; i++)
		{
			JSONObject call = callLog.optJSONObject(i);

			String phoneNumber = call.optString("phoneNumber");
			// With a null fallback, optString returns null when "name" is absent, which the check
			// below uses to skip the call.
			String name = call.optString("name", null);
			if (phoneNumber == null || phoneNumber.length() == 0 || name == null) continue;

			JSONObject item = callLogGroup.optJSONObject(phoneNumber);
			if (item == null)
			{
				item = UtilsJSON.createJSONObjectFromList(
						"phoneNumber", phoneNumber,
						"name", name,
						"callAmount", 0
				);

				UtilsJSON.JSONObjectPut(callLogGroup, phoneNumber, item);
			}

			UtilsJSON.JSONObjectPut(item, "callAmount", item.optInt("callAmount") + 1);
		}

		return UtilsJSON.JSONArraySortAsLong(UtilsJSON.JSONObjectToJSONArray(callLogGroup), "callAmount", false);
	}

	public static String getFormattedNumber(String number, String countryIso)
	{
		String formatNumber;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			formatNumber = PhoneNumberUtils.formatNumber(number);
		}
		else
		{
			formatNumber = PhoneNumberUtils.formatNumber(number, countryIso);
		}

		if (formatNumber == null || formatNumber.length() == 0)
		{
			formatNumber = number;
		}
		else
		{
			formatNumber = formatNumber.replace("-", " ").replace(" ", "\u00A0");
			number = formatNumber;
		}

		return number;
	}

	/**
	 * True only when the number parses and libphonenumber types it as MOBILE. FIXED_LINE_OR_MOBILE
	 * and a parse failure both give false. The national form is logged on success.
	 */
	public static boolean isMobileNumber(String number, String countryCode)
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		try
		{
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryCode);
			if (phoneUtil.getNumberType(phoneNumber) == (com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType.MOBILE))
			{
				UtilsDebug.logD("zzz", "normalized: " + phoneUtil.format(phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns null instead of throwing when the text cannot be parsed for the given region.
	 */
	public static Phonenumber.PhoneNumber getPhoneObject(String phoneBeforeNormalize, String countryCodeAlpha2)
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber phoneNumber = null;

		try
		{
			phoneNumber = phoneUtil.parse(phoneBeforeNormalize, countryCodeAlpha2);
		}
		catch (Exception e)
		{
		}

		return phoneNumber;
	}

	/**
	 * Returns the E.164 form, a plus sign followed by the country code and national number with no
	 * separators, for a valid mobile number. Anything else returns null.
	 */
	public static String getNormalizedPhone(String phoneBeforeNormalize, String countryCodeAlpha2)
	{
		String phoneAfterNormalize = null;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber phoneNumber = getPhoneObject(phoneBeforeNormalize, countryCodeAlpha2);
		if (phoneNumber != null && isValidPhoneNumber(phoneBeforeNormalize, countryCodeAlpha2))
		{
			phoneAfterNormalize = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		}

		return phoneAfterNormalize;
	}

	/**
	 * True only for numbers that libphonenumber calls valid and of type MOBILE.
	 * FIXED_LINE_OR_MOBILE returns false. An unparsable number returns false.
	 */
	public static boolean isValidPhoneNumber(String phoneBeforeNormalize, String countryCodeAlpha2)
	{
		boolean result = false;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber phoneNumber = getPhoneObject(phoneBeforeNormalize, countryCodeAlpha2);
		if (phoneNumber != null)
		{
			if (phoneUtil.isValidNumber(phoneNumber) && phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.MOBILE)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns the two-letter region code of a valid mobile number, or null when isValidPhoneNumber
	 * rejects it.
	 */
	public static String getCountryByPhone(String phoneNumber)
	{
		String countryCode = null;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		if (!isValidPhoneNumber(phoneNumber, ""))
		{
			countryCode = null;
		}
		else
		{
			Phonenumber.PhoneNumber phoneInfo = getPhoneObject(phoneNumber, "");

			if (phoneInfo != null)
			{
				countryCode = phoneUtil.getRegionCodeForNumber(phoneInfo);
			}
		}

		return countryCode;
	}

	/**
	 * Two uppercase hex digits per byte, high nibble first. For example, {0x0F, 0xA0} gives
	 * "0FA0".
	 */
	public static String encodeHexString(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ )
		{
			// Masking with 0xFF turns a negative byte into 0..255, so the shift below yields a
			// nibble from 0 to 15.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}

	public static void showNoInternetConnectionPopup(final Context context, final OnRetryNoInternetListener listener)
	{
		ComponentPopupGeneral componentPopupNoInternetConnection = new ComponentPopupGeneral(context);

		String title = context.getResources().getString(R.string.no_internet_connection_title);
		String message = context.getResources().getString(R.string.no_internet_connection_text);
		String buttonTryAgain = context.getResources().getString(R.string.no_internet_connection_button_try_again);
		String buttonWifi = null;

		if (context instanceof Activity)
		{
			buttonWifi = context.getResources().getString(R.string.no_internet_connection_button_wireless_settings);
		}

		componentPopupNoInternetConnection.set(title, message, buttonTryAgain, buttonWifi, null);
		componentPopupNoInternetConnection.setOnActionListener(new ComponentPopupGeneral.OnActionListener()
		{
			@Override
			public void onButtonClicked0(View view)
			{
				if (listener != null)
				{
					HttpJson.resetRestartCount();
					listener.onTryAgain();
				}
			}

			@Override
			public void onButtonClicked1(View view)
			{
				if (context instanceof Activity)
				{
					Activity activity = (Activity) context;
					Intent intentWireless = new Intent(Settings.ACTION_WIFI_SETTINGS);
					activity.startActivity(intentWireless);
				}
			}

			@Override
			public void onButtonClicked2(View view)
			{
			}
		});

		componentPopupNoInternetConnection.show();
	}

	/**
	 * Lowercase hex, two digits per byte. The do-while body runs twice, with two_halfs 0 and then
	 * 1: first the high nibble, then the low one. For example, byte 0xAB (-85) gives 'a' and then
	 * 'b'; the & 0x0F removes the sign bits the shift brings in.
	 */
	private static String convertToHex(byte[] data)
	{
		StringBuilder buf = new StringBuilder();
		for (byte b : data)
		{
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do
			{
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}

		return buf.toString();
	}

	/**
	 * SHA-1 of the text's ISO-8859-1 bytes, returned as 40 lowercase hex digits.
	 */
	public static String createSha(String text) throws NoSuchAlgorithmException,  UnsupportedEncodingException
	{
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");

		// ISO-8859-1 encodes each char as one byte, with unmappable chars becoming '?', so
		// text.length() equals the byte count.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	/**
	 * Built once, when the class is loaded, from the application's resources.
	 */
	private static JSONArray userNameColorList = getColorsList();
	
	/**
	 * Holds 42 entries: the 18 colors twice, then the first six again. Those six therefore have
	 * three slots and are picked more often.
	 */
	private static JSONArray getColorsList()
	{
		Context context = ChatMahal.getInstance().getApplicationContext();
		JSONArray userNameColorList = new JSONArray();
				
		userNameColorList.put(context.getResources().getColor(R.color.color_red_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_pink_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_purple_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_deep_purple_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_indigo_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_blue_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_light_blue_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_cyan_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_teal_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_green_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_light_green_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_lime_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_yellow_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_amber_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_orange_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_deep_orange_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_brown_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_blue_grey_500));
		
		userNameColorList.put(context.getResources().getColor(R.color.color_red_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_pink_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_purple_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_deep_purple_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_indigo_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_blue_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_light_blue_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_cyan_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_teal_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_green_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_light_green_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_lime_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_yellow_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_amber_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_orange_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_deep_orange_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_brown_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_blue_grey_500));
		
		userNameColorList.put(context.getResources().getColor(R.color.color_red_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_pink_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_purple_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_deep_purple_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_indigo_500));
		userNameColorList.put(context.getResources().getColor(R.color.color_blue_500));
	
		return userNameColorList;
	}

	public static int getColorForUserName(String userName)
	{
		// The hash is masked to an unsigned 32-bit value so the index cannot be negative. The same
		// name always gets the same color. For example, a hashCode of -1 becomes 4294967295, and
		// 4294967295 % 42 = 3, which picks the deep purple entry. userName must not be null.
		int color = userNameColorList.optInt((int) ((((long) userName.hashCode()) & 0xFFFFFFFFL) % userNameColorList.length()));
		return color;
	}

	/**
	 * Sends the install referrer to the server until one send succeeds, then stores
	 * isReferrerSent. It waits for the terms to be accepted and for an internet connection;
	 * without them nothing is sent and a later call tries again.
	 */
	public static void sendReferrer(final Context context)
	{
		boolean isReferrerSent = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isReferrerSent", false);
		if (!isReferrerSent)
		{
			boolean isTermsAndConditionsAgreementConfirmed = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isTermsAndConditionsAgreementConfirmed", false);
			if (!isTermsAndConditionsAgreementConfirmed)
			{
				//the user hasn't agreed to the terms yet; this is checked again on the next call
			}
			else
			{
				if (UtilsDevice.isInternetConnectionExist(context))
				{
					new Promise().then(new PromiseRunnableThen()
					{
						@Override
						public Object run(Object[] arg) throws Exception
						{
							// The first step resolves through appLinkPromise. That promise
							// receives the deferred link's query parameters as a JSON object when
							// utm_source or utm_medium is non-empty, and null otherwise. The next
							// step reads that value as arg[0].
							final Promise appLinkPromise = new Promise();
							
							AppLinkData.fetchDeferredAppLinkData(context,
							        new AppLinkData.CompletionHandler()
							        {
							            @Override
							            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
							            {
							            	if (appLinkData != null)
							    			{
							            		UtilsDebug.logD(TAG,  "appLinkData: " + appLinkData.getTargetUri().toString());
							    				
							    				Uri target = appLinkData.getTargetUri();
							            		if (target != null)
							            		{
							            			Set<String> params = target.getQueryParameterNames();
							            			Iterator<String> iterator = params.iterator();
							            			JSONObject paramsObject = new JSONObject();
							            			
							            			while (iterator.hasNext())
							            			{
							            				String key = iterator.next();
							            				String value = target.getQueryParameter(key);     
							            				// Each query parameter is also stored under
							            				// "install", whether or not the utm check below
							            				// passes.
							            				UtilsLocalStorage.setLocalStorageString(context, "install", key, value);
							            				
							            				try
														{
															paramsObject.put(key, value);
														}
														catch (JSONException e)
														{
															e.printStackTrace();
														}
							            			}
							            			
							            			String utm_source = target.getQueryParameter("utm_source");
								            		String utm_medium = target.getQueryParameter("utm_medium");
								            		
								            		if ((utm_source != null && utm_source.length() > 0) || (utm_medium != null && utm_medium.length() > 0))
								            		{
								            			appLinkPromise.fulfill(paramsObject);
								            			return;
								            		}
							            		}
							    			}
							            	
							            	appLinkPromise.fulfill(null);
							            }
							        }
							);
														
							return appLinkPromise;
						}
					}).then(new PromiseRunnableThen()
					{
						@Override
						public Object run(Object[] arg) throws Exception
						{
							JSONObject result;
							JSONObject paramsObject = (JSONObject) arg[0];
							
							// With fresh link parameters, those are sent and stored as the install
							// referrer. Without them, the referrer stored earlier is sent, or an
							// empty object when none was stored.
							if (paramsObject != null)
							{
								result = DataAccessLayerReferrer.getData(context, paramsObject);
								
								// Same lock as restartApp, so a restart waits for this write to
								// finish.
								synchronized (ChatMahal.class)
								{
									UtilsLocalStorage.setLocalStorageString(context, "install", "referrer", paramsObject.toString());
								}
							}
							else
							{
								JSONObject referrer = new JSONObject();
								
								Globals.isAppStartReferrerRead = true;
								
								String referrerString;
								synchronized (ChatMahal.class)
								{
									referrerString = UtilsLocalStorage.getLocalStorageString(context, "install", "referrer", "");
								}

								if (referrerString.length() > 0)
								{
									try
									{
										referrer = (JSONObject) new JSONTokener(referrerString).nextValue();
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
								}

								result = DataAccessLayerReferrer.getData(context, referrer);
							}

							return result;
						}
					}).then(new PromiseRunnableThen()
					{
						@Override
						public Object run(Object[] arg) throws Exception
						{
							JSONObject response = (JSONObject) arg[0];

							boolean isSuccess = false;
							if (response != null)
							{
								JSONObject status = response.optJSONObject("status");

								// A missing status is treated as error 200, so only an explicit
								// error of 0 counts as success.
								int error = 200;
								if (status != null)
								{
									error = status.optInt("error", 200);
								}

								if (error == 0)
								{
									isSuccess = true;
								}
							}

							// Until this flag is stored, every call to sendReferrer repeats the
							// whole chain.
							if (isSuccess)
							{
								UtilsLocalStorage.setLocalStorageBoolean(context, "identity", "isReferrerSent", true);
							}

							return null;
						}
					}).onReject(new PromiseRunnableReject()
					{
						// Rejections are dropped. The flag stays unset, so a later call tries
						// again.
						@Override
						public void run(Exception exception)
						{
						}
					}).fulfill(null);
				}
			}
		}
	}

	/**
	 * Sends {"isChatWithEverybodyAllowed": isAllow} to the server. userId only gates the call and
	 * is not part of the payload.
	 */
	public static void updateReceiveFromContactsOnly(final String userId, final boolean isAllow)
	{
		if (userId == null || userId.length() == 0) return;

		new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				JSONObject data = new JSONObject();

				data.put("isChatWithEverybodyAllowed", isAllow);

				DataAccessLayerUpdate.getData(data);

				return null;
			}
		}).fulfill(null);
	}

	/**
	 * Called when the "try again" button of the no-connection popup is pressed, after HttpJson's
	 * restart count is reset.
	 */
	public interface OnRetryNoInternetListener
	{
		public void onTryAgain();
	}

	/** Number of characters not counting whitespace, e.g. for the minimum length of a name. */
	public static int getLengthWithoutSpaces(String text)
	{
		return text == null ? 0 : text.replaceAll("\\s", "").length();
	}

	public static String[] getSplittingString(String text, String regex)
	{
		// String.split drops trailing empty strings. For example, "a,b,," split on "," gives ["a",
		// "b"].
		return text.split(regex);
	}

	public static long getTimeDifferenceInHours(long milliSeconds1, long milliSeconds2)
	{
		// Truncates toward zero. For example, 90 minutes gives 1, and the same span with the
		// arguments swapped gives -1.
		return (milliSeconds2 - milliSeconds1) / (1000 * 60 * 60);
	}

	public static long getTimeDifferenceInMinutes(long milliSeconds1, long milliSeconds2)
	{
		return (milliSeconds2 - milliSeconds1) / (1000 * 60);
	}

	/** Copies text to the clipboard; false when there is no clipboard. */
	public static boolean copyToClipBoard(Context context, String text)
	{
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns false before touching the clipboard when either the service or the text is
		// missing. The clip is labeled "text".
		if (clipboard == null || text == null) return false;
		clipboard.setPrimaryClip(android.content.ClipData.newPlainText("text", text));
		return true;
	}

	/** The placeholder for a chat's icon: public groups and channels have their own. */
	public static int getIconSilhouetteResId(String chatId)
	{
		String chatType = DataAccessLayerChats.getDataFromCache(chatId).optString("chatType");
		// Both "group" and "channel" get the public placeholder; any other chat type, including a
		// missing one, gets the plain group placeholder.
		return chatType.equals("group") || chatType.equals("channel") ? R.drawable.placeholder_group_public : R.drawable.placeholder_group;
	}

	public static boolean isUserBlockedByMe(String userId)
	{
		JSONObject blockedUsers = getMessagingBlockedUsers();
		// A missing entry and false both mean not blocked. This agrees with updateBlockedUser,
		// which removes the key on unblock.
		return blockedUsers != null && blockedUsers.optBoolean(userId, false);
	}

	private static final java.util.regex.Pattern YOUTUBE_URL = java.util.regex.Pattern.compile("^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})", java.util.regex.Pattern.CASE_INSENSITIVE);

	public static boolean isYoutubeUrl(String url)
	{
		// Trimming first matters because the pattern is anchored with ^, so leading spaces would
		// prevent a match.
		return url != null && YOUTUBE_URL.matcher(url.trim()).find();
	}

	/** The 11-character video id of a YouTube link, or "" when the link is not one. */
	public static String getYoutubeVideoId(String url)
	{
		java.util.regex.Matcher matcher = YOUTUBE_URL.matcher(url == null ? "" : url.trim());
		return matcher.find() ? matcher.group(1) : "";
	}

	public static String getThumbnailFromYoutubeUrl(String url)
	{
		return "https://img.youtube.com/vi/" + getYoutubeVideoId(url) + "/hqdefault.jpg";
	}

	/** Opens a link from a message in the app's web view; extra carries origin and userId for tracking. */
	public static void openLink(Context context, String url, String title, JSONObject extra)
	{
		// A null extra gives an empty origin and userId. The tracking event is sent with extra as
		// given, null included.
		String origin = extra == null ? "" : extra.optString("origin", "");
		UtilsGoToActivity.goToActivityWebView(context, title, url, origin, extra == null ? "" : extra.optString("userId", ""), false);
		UtilsTracking.sendDBEvent("WebLinkClickSource", origin, extra);
	}

	public static void showAddMembersGroupLimitErrorPopup(Context context)
	{
		ComponentPopupGeneral popup = new ComponentPopupGeneral(context);
		// Only the first button is set; the other two labels are null.
		popup.set(context.getString(R.string.messages_popup_limit_reached_title), context.getString(R.string.messages_popup_limit_reached_message), context.getString(R.string.messages_popup_limit_reached_button), null, null);
		popup.show();
	}

	/** Runs the stream notification service now; it also schedules its next run. */
	public static void startNotificationStreamService(Context context)
	{
		context.startService(new Intent(context, ServiceIntentStreamNotification.class));
	}

	/** Sets whether messages from strangers are blocked in these chats, locally and on the server. */
	public static void updateBlockedStrangerStatus(final JSONArray chatIds, final boolean isBlocked)
	{
		// Each chat's strangers flag is written locally first. Then one server update sends
		// {"privateMessagesSettings":{"blockedStrangers":{chatId:isBlocked,...}}} for all the
		// chats.
		for (int i = 0; i < chatIds.length(); i++)
		{
			DataBaseReceivedMessages.setIsShowStrangersView(getUserId(), chatIds.optString(i), isBlocked);
		}
		new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				JSONObject blockedStrangers = new JSONObject();
				for (int i = 0; i < chatIds.length(); i++) blockedStrangers.put(chatIds.optString(i), isBlocked);
				DataAccessLayerUpdate.getData(UtilsJSON.createJSONObjectFromList("privateMessagesSettings", UtilsJSON.createJSONObjectFromList("blockedStrangers", blockedStrangers)));
				return null;
			}
		}).fulfill(null);
	}

	/** Deletes a chat from the device: its messages, its entry in the chat list and its media. */
	public static void deleteChat(String chatId)
	{
		// Removes the chat's messages, then its received-messages entry, then its media directory.
		// A null or empty id does nothing.
		if (chatId == null || chatId.length() == 0) return;
		new DataBaseChat(getUserId(), chatId).deleteChat();
		DataBaseReceivedMessages.deleteChat(getUserId(), chatId);
		UtilsFile.deleteDirectory(UtilsMedia.getDirectory(chatId, false, true));
	}

	/** Empties a chat's messages on the device; the chat stays in the list. */
	public static void clearChat(String chatId)
	{
		if (chatId == null || chatId.length() == 0) return;
		// Only the message store is emptied. The received-messages entry and the media files stay.
		new DataBaseChat(getUserId(), chatId).deleteChat();
	}

	/** Mute end for the mute popup's choice: 0 is 8 hours, 1 is 7 days, 2 is 1 year from now. */
	public static long getMuteUntilTimeInterval(int selectedIndex)
	{
		// Uses the local calendar, so adding 7 days or 1 year keeps the wall-clock time across
		// time-zone shifts. Any other index returns the current time.
		Calendar nowTime = Calendar.getInstance();
		if (selectedIndex == 0) nowTime.add(Calendar.HOUR, 8);
		else if (selectedIndex == 1) nowTime.add(Calendar.DATE, 7);
		else if (selectedIndex == 2) nowTime.add(Calendar.YEAR, 1);
		return nowTime.getTimeInMillis();
	}

	public static final int MAX_PINNED_CHATS = 3;

	/** A chat can be pinned while fewer than MAX_PINNED_CHATS are. */
	public static boolean isPinChatAvailable(Context context)
	{
		// Counts chats whose isPin is true. For example, with MAX_PINNED_CHATS 3, two pinned chats
		// give true and three give false.
		JSONObject chats = DataBaseReceivedMessages.read(getUserId());
		int pinned = 0;
		for (java.util.Iterator<String> keys = chats.keys(); keys.hasNext(); )
		{
			JSONObject chat = chats.optJSONObject(keys.next());
			if (chat != null && chat.optBoolean("isPin")) pinned++;
		}
		return pinned < MAX_PINNED_CHATS;
	}

	public static void pinChat(Context context, String chatId)
	{
		setChatPin(chatId, true);
	}

	public static void unPinChat(Context context, String chatId)
	{
		setChatPin(chatId, false);
	}

	/**
	 * Reads, updates and writes back the stored chat entry. A chat that is not stored is left as
	 * it is.
	 */
	private static void setChatPin(String chatId, boolean isPin)
	{
		JSONObject chat = DataBaseReceivedMessages.readChat(getUserId(), chatId);
		if (chat != null)
		{
			UtilsJSON.JSONObjectPut(chat, "isPin", isPin);
			DataBaseReceivedMessages.writeChat(getUserId(), chatId, chat);
		}
	}
}
