/*
 * Initializes app-wide services and caches once per process, then watches every activity's
 * lifecycle to keep `Globals.currentActivity` and `Globals.lastActivity` current, time each
 * activity and decide when the app enters or leaves the foreground. Entering the foreground means
 * the first resume while the static flag is false. That publishes true, runs the hourly-throttled
 * settings and contacts refresh, and sends the referrer. Leaving it means the stop count catches
 * up with the start count. That publishes false, which makes the subscriber set up in `onCreate`
 * save the user and chat caches to disk, and it hands the accumulated time log to
 * `ServiceTimeLog`. Most state is static and shared between callbacks, so the resume, pause and
 * stop callbacks depend on each other's writes.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerContactsSync;
import com.nordero.chat.Cache.CacheChats;
import com.nordero.chat.Cache.CacheUsers;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataBase.DataBaseSQL;
import com.nordero.chat.Images.AsyncBitmap;
import com.nordero.chat.Images.AsyncGif;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.Services.RegistrationIntentService;
import com.nordero.chat.Services.ServiceTimeLog;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsEmoji;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;
import com.crashlytics.android.answers.Answers;
import com.facebook.CallbackManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lannorex.guggysdk.bll.Lannorex;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass that also receives every activity's lifecycle events. It tracks foreground
 * and background by counting starts against stops, and keeps a timing log for each activity.
 */
@ReportsCrashes(
		formUri = "http://crash-reports.example/logs/live"
)
public class ChatMahal extends Application implements Application.ActivityLifecycleCallbacks {
	static final private String TAG = "ChatMahalApplication";
	/**
	 * Assigned in `onCreate`; the static helpers `timeLogSend` and `timeLogGoogleAnalytics`
	 * dereference it, so they only work after the application has been created.
	 */
	private static ChatMahal instance = null;

	/**
	 * The created and destroyed counts feed only `isOnlyActivity`; the started and stopped counts
	 * decide the background transition in `onActivityStopped`.
	 */
	private int counterCreated;
	private int counterDestroyed;
	private int counterStarted;
	private int counterStopped;

	private static long applicationTimeStart;
	private static long applicationTimeEnd;
	/**
	 * A single shared stamp: written on every resume and read on the next pause, so each duration
	 * is measured from the most recent resume of any activity.
	 */
	private static long activityTimeStart;
	private static long activityTimeEnd;
	/**
	 * Collects one entry per pause and is replaced by an empty array each time the app goes to the
	 * background.
	 */
	private static JSONArray timeLog = new JSONArray();

	/**
	 * Starting at 0 makes the first refresh check pass, because the current time minus 0 is far
	 * above the interval.
	 */
	private static long settingsLastRun;
	/**
	 * 1000 * 60 * 60 * 1 = 3,600,000 ms.
	 */
	private static long SETTINGS_REFRESH_RATE = 1000 * 60 * 60 * 1; // 1 hour

	private static PubSub pubSubAppInForeground;
	/**
	 * Starts false so that the first resume after launch counts as entering the foreground.
	 */
	private static boolean isAppInForeground;

	@Override public void onCreate() {
		UtilsDebug.logD(TAG, "ChatMahalApplication created");
		super.onCreate();
		instance = this;

		ACRA.init(this);
		// The custom handler captures whatever default handler exists when it is installed and
		// forwards to it, so handlers set before this call stay in the chain.
		initCustomUncaughtExceptionHandler();
		UtilsTracking.initGoogleAnalyticsTracker(this);

		Globals.facebookCallbackManager = CallbackManager.Factory.create();

		Intent i= new Intent(this, RegistrationIntentService.class);
		startService(i);

		Fabric.with(this, new Answers());

		if (!Lannorex.isInitialized()) {
			Lannorex.init("YOUR_LANNOREX_API_KEY", this);
		}

		DataBaseSQL.init(getApplicationContext());
		AsyncBitmap.init(getApplicationContext());
		AsyncGif.init(getApplicationContext());
		UtilsEmoji.init(getApplicationContext());

		// Both caches must be initialized before the background subscriber below calls
		// `getInstance().saveToDisk()`.
		CacheUsers.init(getApplicationContext());
		CacheChats.init(getApplicationContext());

		// counters
		counterCreated = 0;
		counterDestroyed = 0;
		counterStarted = 0;
		counterStopped = 0;

		registerActivityLifecycleCallbacks(this);
		Globals.context = this;

		applicationTimeStart = System.currentTimeMillis();

		settingsLastRun = 0;

		isAppInForeground = false;
		pubSubAppInForeground = new PubSub();
		pubSubAppInForeground.subscribe(new PubSubRunnable() {
			@Override public void run(Object arg) {
				// `publish` is always called here with a `boolean`, so the argument unboxes from
				// `Boolean`; a true value does nothing.
				boolean isInForeground = (Boolean)arg;
				if (!isInForeground) {
					// flush cache users, cache chats
					CacheUsers.getInstance().saveToDisk();
					CacheChats.getInstance().saveToDisk();
				}
			}
		});
	}

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		JSONObject activityArgsJSON = new JSONObject();
		// Extras are copied into JSON only for the debug log line.
		Bundle activityArgs = activity.getIntent().getExtras();
		if (activityArgs != null) {
			Set<String> keys = activityArgs.keySet();
			for (String key : keys) {
				Object value = activityArgs.get(key);
				UtilsJSON.JSONObjectPut(activityArgsJSON, key, value);
			}
		}
		UtilsDebug.logD(TAG, activity.getClass().getSimpleName() + " created, args: " + activityArgsJSON);

		counterCreated += 1;
		// A fresh launch always becomes the current activity. A launch from recents only does so
		// when nothing is tracked yet. For example, with `FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY` set
		// and `lastActivity` non-null, `currentActivity` is left unchanged.
		if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
				|| (Globals.lastActivity == null && Globals.currentActivity == null)
		) {
			Globals.currentActivity = activity;
		}
	}

	@Override public void onActivityStarted(Activity activity) {
		UtilsDebug.logD(TAG, activity.getClass().getSimpleName() + " started");
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		// Paired with `reportActivityStop` in `onActivityStopped`.
		ga.reportActivityStart(activity);
		counterStarted += 1;
	}

	@Override public void onActivityResumed(Activity activity) {
		UtilsDebug.logD(TAG, activity.getClass().getSimpleName() + " resumed, started: " + counterStarted + ", stopped: " + counterStopped);
		activityTimeStart = System.currentTimeMillis();
		// A resume while the app is marked as in the background brings the app to the foreground.
		// A resume after a pause without a stop does not.
		boolean isFirstActivityResumed = !isAppInForeground;

		// `onActivityPaused` swaps these back, so between a pause and the next resume only
		// `lastActivity` is set.
		Globals.currentActivity = activity;
		Globals.lastActivity = null;
		if (isFirstActivityResumed) {
			pubSubAppInForeground.publish(true);
			isAppInForeground = true;
			// Runs only on entry to the foreground, and the method also throttles itself to once
			// per refresh interval.
			runSettingsRequest();
			Utils.sendReferrer(instance);
			UtilsDebug.logD(TAG, "ChatMahalApplication in foreground");
		}
	}

	@Override public void onActivityPaused(Activity activity) {
		// While `currentActivity` is null, the contacts-sync step in `runSettingsRequest` returns
		// without syncing.
		Globals.currentActivity = null;
		Globals.lastActivity = activity;

		JSONObject activityArgsJSON = new JSONObject();
		Bundle activityArgs = activity.getIntent().getExtras();
		if (activityArgs != null) {
			Set<String> keys = activityArgs.keySet();
			for (String key : keys) {
				Object value = activityArgs.get(key);
				UtilsJSON.JSONObjectPut(activityArgsJSON, key, value);
			}
		}

		// For example, a resume stamped 10,000 and this pause at 13,500 log a duration of 3,500
		// ms.
		activityTimeEnd = System.currentTimeMillis();
		timeLogAdd(activity.getClass().getSimpleName(), activityArgsJSON, activityTimeStart, activityTimeEnd);
		timeLogGoogleAnalytics(activity.getClass().getSimpleName(), activityArgsJSON, activityTimeStart, activityTimeEnd);

		UtilsDebug.logD(TAG, activity.getClass().getSimpleName() + " paused, duration: " + (activityTimeEnd - activityTimeStart));
	}

	@Override public void onActivityStopped(Activity activity) {
		UtilsDebug.logD(TAG, activity.getClass().getSimpleName() + " stopped");
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		ga.reportActivityStop(activity);

		counterStopped += 1;
		// Example: A started (1), A paused, B started (2), A stopped (1) leaves the app in the
		// foreground. B stopped (2) makes the counts equal, and the app goes to the background.
		if (counterStarted == counterStopped) {
			UtilsDebug.logD(TAG, "ChatMahalApplication in background");
			pubSubAppInForeground.publish(false);
			isAppInForeground = false;
			// Ships and then resets the log, so each batch holds the pauses since the previous
			// trip to the background.
			timeLogSend();
		}
	}

	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing in `attachBaseContext` makes classes from secondary dex files loadable before
		// `onCreate` runs.
		MultiDex.install(this);
	}

	@Override public void onActivityDestroyed(Activity activity) {
		UtilsDebug.logD(TAG, activity.getClass().getSimpleName() + " destroyed");
		counterDestroyed += 1;
	}

	public static PubSub getPubSubAppInForeground() {
		return pubSubAppInForeground;
	}

	public boolean isOnlyActivity() {
		// True when exactly one activity is alive, e.g. 3 created and 2 destroyed.
		return counterCreated == 1 + counterDestroyed;
	}

	public static boolean isAppInForeground() {
		return isAppInForeground;
	}

	private static void timeLogAdd(String activityName, JSONObject activityArgs, long activityTimeStart, long activityTimeEnd) {
		JSONObject data = new JSONObject();
		UtilsJSON.JSONObjectPut(data, "name", activityName);
		UtilsJSON.JSONObjectPut(data, "args", activityArgs);
		UtilsJSON.JSONObjectPut(data, "timeStart", activityTimeStart);
		UtilsJSON.JSONObjectPut(data, "timeEnd", activityTimeEnd);
		UtilsJSON.JSONObjectPut(data, "duration", activityTimeEnd - activityTimeStart);
		timeLog.put(data);
	}

	private static void timeLogSend() {
		Context context = instance.getApplicationContext();
		Intent intent = new Intent(context, ServiceTimeLog.class);
		// The log travels as a JSON string extra; the array is replaced afterwards, so later
		// entries start a new batch.
		intent.putExtra("timeLog", timeLog.toString());
		context.startService(intent);
		timeLog = new JSONArray();
	}

	private static void timeLogGoogleAnalytics(String activityName, JSONObject activityArgs, long activityTimeStart, long activityTimeEnd) {
		Context context = instance.getApplicationContext();

		String category = activityName;
		long value = activityTimeEnd - activityTimeStart;
		String name = null;
		String label = null;

		// Known screens get a readable timing category; any other name is used as the category
		// unchanged, and name and label stay null.
		if (TAG.equals(activityName)) {
			category = "Application Duration";
		}
		else if (ActivityHome.class.getSimpleName().equals(activityName)) {
			category = "Home Page Duration";
		}
		else if (ActivityMyProfile.class.getSimpleName().equals(activityName)) {
			category = "My profile page Duration";
		}
		else if (ActivityUserProfile.class.getSimpleName().equals(activityName)) {
			category = "User profile page Duration";
		}
		else if (ActivitySettings.class.getSimpleName().equals(activityName)) {
			category = "Settings Page Duration";
		}
		else if (ActivitySplash.class.getSimpleName().equals(activityName)) {
			category = "Splash Page Duration";
		}

		UtilsTracking.sendGATiming(context, category, value, name, label);
	}

	/** The activity now in the foreground, or null. */
	public static android.app.Activity getCurrentActivity() {
		return Globals.currentActivity;
	}

	public static ChatMahal getInstance() {
		return instance;
	}

	private void initCustomUncaughtExceptionHandler() {
		// Captured before replacement so the new handler can delegate to it.
		final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) {
				// swallow exceptions coming from org.xbill.DNS.Lookup, pass the rest to the default handler
				StringWriter stackTrace = new StringWriter();
				throwable.printStackTrace(new PrintWriter(stackTrace));
				// The search covers the whole printed trace, including "Caused by" sections, so a
				// matching frame in any cause counts.
				if (stackTrace.toString().indexOf("org.xbill.DNS.Lookup") == -1) {
					uncaughtExceptionHandler.uncaughtException(thread, throwable);
				}
			}
		});
	}

	private void runSettingsRequest() {
		if (
				UtilsDevice.isInternetConnectionExist(this) // if internet connection exist
						&& Utils.getUserId().length() != 0 // and user id is not empty
						&& Utils.getSmsCode().length() != 0 // and user sms code is not empty
						&& UtilsLocalStorage.getLocalStorageInt(getApplicationContext(), "popup", "error", 0) <= 200 // and stored popup error is at most 200
						&& (System.currentTimeMillis() - settingsLastRun) > ChatMahal.SETTINGS_REFRESH_RATE // and the refresh interval passed since last request
		) {
			// Stamped before the asynchronous work, so another foreground entry within the hour
			// skips the request even if this one fails.
			settingsLastRun = System.currentTimeMillis();
			// `fulfill(null)` at the end of the chain starts it. The second step re-reads the
			// stored error after the refresh instead of reusing the value checked above.
			new Promise()
				.then(new PromiseRunnableThen() {
					@Override public Object run(Object[] arg) throws Exception {
						// refresh settings data
						DataAccessLayerSettings.getData();
						return null;
					}
				})
				.then(new PromiseRunnableThen() {
					@Override public Object run(Object[] arg) throws Exception {
						// check error
						int error = UtilsLocalStorage.getLocalStorageInt(getApplicationContext(), "popup", "error", 0);
						// check that phone validation is completed
						boolean isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(getApplicationContext(), "identity", "isPhoneValidationCompleted", false);
						// if phone validation is completed, error is ok, and there is a current activity
						if (isPhoneValidationCompleted && error <= 200 && Globals.currentActivity != null) {
							// request for contacts sync
							return BusinessLogicLayerContactsSync.getData(Globals.currentActivity);
						}
						// No sync when validation is incomplete, the error exceeds 200, or no
						// activity is in the foreground.
						return null;
					}
				})
				.fulfill(null);
		}
	}
}
