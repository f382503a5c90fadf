/*
 * Runs the periodic stream notification: each invocation re-arms its own alarm, reports the
 * trigger to the server and, when the server answers without an error status, decides from the
 * daily notification properties whether to show the stream notification. The alarm delay comes
 * from the stored last-notification time and the user's setting, either a recurring interval in
 * minutes or one day; the per-push setting leaves no alarm armed. Each run that gets a response
 * without an error status refreshes the last-notification time, which feeds the next delay
 * calculation. The chain then ends by running FCM registration again.
 */
package com.nordero.chat.Services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Activities.ActivityDailySuggestionSettings;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Http.Http;
import com.nordero.chat.Misc.LocalNotificationStreamData;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ServiceIntentStreamNotification extends IntentService
{
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    public ServiceIntentStreamNotification()
    {
        super(ServiceIntentStreamNotification.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The alarms set in this file carry no origin extra, so those runs are labelled Timer.
        final String streamOrigin = (intent != null) && (intent.getStringExtra("StreamNotificationOrigin") != null) ? intent.getStringExtra("StreamNotificationOrigin") : "Timer";
        final Context context = ChatMahal.getInstance().getApplicationContext();

        // Re-arming first means a later failure in the chain does not leave the service without a
        // next alarm.
        scheduleAlarmManager(context);

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] params) throws Exception
            {
                Promise promise = UtilsTracking.sendDBEventWithResponse("StreamNotification", streamOrigin, null);

                // Returning the promise makes the next step wait for it and receive the server
                // response as params[0].
                return promise;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] params) throws Exception
            {
                // A non-zero error status only raises the noConnection flag; lastNotification
                // stays unchanged, so the next delay is computed from the older time.
                if (Http.getResponseStatusError((JSONObject) params[0]) != 0)
                {
                    UtilsLocalStorage.setLocalStorageBoolean(context, "stream", "noConnection", true);
                }
                else
                {
                    JSONObject jdata = LocalNotificationStreamData.getDailyNotificationProperties();
                    // Without an isDisplayNotification field, the notification is shown.
                    boolean isDisplayNotification = jdata.optBoolean("isDisplayNotification", true);
                    String reason = jdata.optString("reason", "");

                    if (isDisplayNotification)
                    {
                        LocalNotificationStreamData.getInstance(context).init();
                    }

                    // The time is saved whether or not the notification was shown, which restarts
                    // the interval either way.
                    UtilsLocalStorage.setLocalStorageLong(context, "stream", "lastNotification", System.currentTimeMillis());
                    UtilsTracking.sendDBEvent(isDisplayNotification ? "StreamNotificationShown" : "StreamNotificationNotShown", reason, null);
                }

                return null;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] params) throws Exception
            {
                // Reached after either branch of the previous step.
                ServiceIntentFcmRegistration.init(context);

                return null;
            }
        }).fulfill(null);


    }

    public static void scheduleAlarmManager(Context context)
    {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ServiceIntentStreamNotification.class);
        // Cancels any earlier alarm first; the cancel matches the new alarm because both use the
        // same request code and an intent for this service, whatever the flags.
        manager.cancel(PendingIntent.getService(context, RequestCodes.REQUEST_CODE_NOTIFICATION_STREAM, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        ActivityDailySuggestionSettings.DailySuggestionSettingsType setting = ActivityDailySuggestionSettings.getDailyNotificationSettings();
        if (setting == ActivityDailySuggestionSettings.DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_PER_PUSH)
        {
            return;
        }

        long milliSecondsUntilNotification = getMilliSecondsUntilNotification(context);
        // A negative delay marks a setting other than recurring or off, and no alarm is set for
        // it.
        if (milliSecondsUntilNotification < 0)
        {
            return;
        }
        final long triggerTime = System.currentTimeMillis() + milliSecondsUntilNotification;

        AlarmManager alarmManagerServer = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntentServer = new Intent(context, ServiceIntentStreamNotification.class);
        // The repeat interval equals the first delay, for example 40 minutes; each run reschedules
        // through onHandleIntent, so the interval is worked out again on every fire.
        alarmManagerServer.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, milliSecondsUntilNotification, PendingIntent.getService(context, RequestCodes.REQUEST_CODE_NOTIFICATION_STREAM, alarmIntentServer, 0));

        UtilsDebug.logD(TAG, TimeUnit.MILLISECONDS.toHours(milliSecondsUntilNotification) + " hours until daily notification");
        UtilsDebug.logD(TAG, TimeUnit.MILLISECONDS.toMinutes(milliSecondsUntilNotification) + " minutes until daily notification");
        UtilsDebug.logD(TAG, TimeUnit.MILLISECONDS.toSeconds(milliSecondsUntilNotification) + " seconds until daily notification");
    }

    private static long getMilliSecondsUntilNotification(Context context)
    {
        long milliSecondsUntilNotification;

        ActivityDailySuggestionSettings.DailySuggestionSettingsType setting = ActivityDailySuggestionSettings.getDailyNotificationSettings();
        if (setting == ActivityDailySuggestionSettings.DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_RECURRING)
        {
            // For a stored 0, the current time is saved, but the local variable stays 0, so the
            // sum below lands near the epoch, the difference is negative and the reset branch
            // applies.
            long lastNotifiedTime = UtilsLocalStorage.getLocalStorageLong(context, "stream", "lastNotification", 0);
            if (lastNotifiedTime == 0)
            {
                UtilsLocalStorage.setLocalStorageLong(context, "stream", "lastNotification", System.currentTimeMillis());
            }
            Calendar now = Calendar.getInstance();
            Calendar notifyTime = Calendar.getInstance();

            int minutes = ActivityDailySuggestionSettings.getDailyNotificationRecurringMinutes();

            notifyTime.setTimeInMillis(lastNotifiedTime);
            notifyTime.add(Calendar.MINUTE, minutes);

            // Example with 60 minutes: last shown 20 minutes ago gives 40 minutes; last shown 90
            // minutes ago gives -30, so the base moves to now and the delay becomes 60 minutes.
            long millisUntilNotification = notifyTime.getTimeInMillis() - now.getTimeInMillis();

            if (millisUntilNotification < 0)
            {
                long currentTimeMillis = System.currentTimeMillis();
                UtilsLocalStorage.setLocalStorageLong(context, "stream", "lastNotification", currentTimeMillis);
                notifyTime.setTimeInMillis(currentTimeMillis);
                notifyTime.add(Calendar.MINUTE, minutes);
            }

            // now was taken before currentTimeMillis in the reset branch, so after a reset the
            // delay can slightly exceed the interval.
            milliSecondsUntilNotification = notifyTime.getTimeInMillis() - now.getTimeInMillis();
        }
        else if (setting == ActivityDailySuggestionSettings.DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_OFF)
        {
            long lastNotifiedTime = UtilsLocalStorage.getLocalStorageLong(context, "stream", "lastNotification", 0);
            if (lastNotifiedTime == 0) {
                UtilsLocalStorage.setLocalStorageLong(context, "stream", "lastNotification", System.currentTimeMillis());
            }
            Calendar now = Calendar.getInstance();
            Calendar notifyTime = Calendar.getInstance();
            notifyTime.setTimeInMillis(lastNotifiedTime);
            // Same rule as the recurring branch with a fixed one-day step: shown 30 hours ago
            // gives -6 hours, which moves the base to now and yields 24 hours.
            notifyTime.add(Calendar.DAY_OF_MONTH, 1);
            milliSecondsUntilNotification = notifyTime.getTimeInMillis() - now.getTimeInMillis();
            if (milliSecondsUntilNotification < 0)
            {
                long currentTimeMillis = System.currentTimeMillis();
                UtilsLocalStorage.setLocalStorageLong(context, "stream", "lastNotification", currentTimeMillis);
                notifyTime.setTimeInMillis(currentTimeMillis);
                notifyTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            milliSecondsUntilNotification = notifyTime.getTimeInMillis() - now.getTimeInMillis();
        }
        else
        {
            // -1 covers every setting other than recurring and off.
            milliSecondsUntilNotification = -1;
        }

        return milliSecondsUntilNotification;
    }
}
