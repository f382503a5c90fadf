/*
 * Sends app events to several sinks: Google Analytics through a cached Tracker, Firebase
 * Analytics, the Facebook AppEventsLogger, and the app's own server log through DataAccessLayerLog
 * inside a Promise chain. doAllTrackingEvents fans one event out to whichever sinks have their
 * arguments set. The narrower helpers build fixed event names for SMS sends, permission answers
 * and feed image failures. sendPushToken syncs a changed push token from local storage to the
 * server and reports failures silently through ACRA.
 */
package com.nordero.chat.Utils;

import android.content.Context;
import android.os.Bundle;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerLog;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.acra.ACRA;
import org.json.JSONObject;

public class UtilsTracking {

    /**
     * Created lazily by getTracker and shared by every GA call for the life of the process.
     */
    private static Tracker tracker;
    static String TAG = "UtilsTracking";

    /**
     * Returns null whenever Google Play services is unavailable, which is checked on each call, so
     * every GA helper must handle null. The tracker is built from the app_tracker XML config only
     * once.
     */
    public static Tracker getTracker(Context context){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if(result != ConnectionResult.SUCCESS) {
            return null;
        } else {

            if (tracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                tracker = analytics.newTracker(R.xml.app_tracker);
            }
            return tracker;
        }
    }

    public static void initGoogleAnalyticsTracker(Context context){
        Tracker t = getTracker(context);
        if (t != null)  {
            // Turns on advertising ID collection and turns off the tracker's own exception
            // reporting.
            t.enableAdvertisingIdCollection(true);
            t.enableExceptionReporting(false);
        }
    }

    public static void sendGAEvent(Context context, String category, String action, String label, long eventValue) {
        Tracker t = getTracker(context);
        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(eventValue)
                    .build());
            // Logged only after a hit is actually sent, so a missing tracker leaves no debug line.
            UtilsDebug.logD("googleAnalytics",category + " : " + action + " : " + label + " : " + eventValue );
        }
    }

    public static void sendGATiming( Context context,String category, long interval, String name, String label) {
        Tracker t = getTracker(context);
        if (t != null) {
            // Send timing
            t.send(new HitBuilders.TimingBuilder()
                    .setCategory(category)
                    .setValue(interval)
                    .setVariable(name)
                    .setLabel(label)
                    .build());
            UtilsDebug.logD( "googleAnalytics_timing",category + " : " + interval + " : " + name+ " : " + label);
        }
    }

    /**
     * nameAndValue is read as alternating name, value pairs. Example: ("a", "1", "b") puts a=1 in
     * the bundle and drops the trailing "b", because a name is written only when its value
     * arrives.
     */
    public static void sendFCMEvent( Context context, String eventName, String...nameAndValue) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        String name = null;
        for( int i =0 ; i < nameAndValue.length ; i++) {
            if(i % 2 == 0) {
                name = nameAndValue[i];
            } else {
                String value = nameAndValue[i];
                bundle.putString(name, value);
            }
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void sendDBEvent( final String action, final String initBy, final JSONObject extra) {
        // Shorthand with no appId and a logged value of true.
        sendDBEvent(action, null, true, initBy, extra);
    }

    /**
     * The log call runs inside a Promise that is fulfilled at once. Its result is discarded and
     * the caller gets nothing back; appId may be null and value is passed on as is.
     */
    public static void sendDBEvent( final String action, final String appId, final boolean value, final String initBy, final JSONObject extra) {
        new Promise()
            .then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    if(extra != null){
                        UtilsDebug.logD(TAG, "DBTracking: " + extra.toString());
                    }
                    DataAccessLayerLog.getData(action, appId, value, initBy, extra);
                    return null;
                }
            })
            .fulfill(null);
    }

    public static void sendFBEvent( Context context, String name) {
        // A new logger is built on each call, tied to the facebook_app_id string resource.
        AppEventsLogger logger = AppEventsLogger.newLogger(context , context.getResources().getString(R.string.facebook_app_id));
        logger.logEvent(name);
    }

    public static void sendFBEvent(Context context, String name, Bundle extra) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context, context.getResources().getString(R.string.facebook_app_id));
        logger.logEvent(name, extra);
    }

    public static void sendFBEvent( Context context, String name, double price, Bundle extra) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context , context.getResources().getString(R.string.facebook_app_id));
        // price is logged as the event's numeric value, alongside the extra parameters.
        logger.logEvent(name, price, extra);
    }

    public static void doAllTrackingEvents(final Context context,
                                           final String appId,
                                           final String fbName,
                                           final String gaCategory,
                                           final String gaAction,
                                           final String gaLabel,
                                           final long gaValue,
                                           final String dbName,
                                           final String initBy,
                                           final Boolean dbValue, final JSONObject extra) {

        // Each sink is independent. Facebook is sent only with fbName, GA only when both category
        // and action are set, and the server log only when dbValue is non-null. The Facebook event
        // always carries value 1.0, with AppName added when appId is given.
        if (fbName != null) {
            Bundle bundle = new Bundle();
            if(appId != null){
                bundle.putString("AppName" , appId);
            }
            sendFBEvent(context,fbName,1.0,bundle);
        }
        if (gaCategory != null && gaAction != null) {
            sendGAEvent(context, gaCategory, gaAction, gaLabel, gaValue);
        }

        // dbValue is a boxed Boolean so that null can mean skip the server log. A non-null value
        // is passed on as the logged value.
        if (dbValue != null) {
            new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        DataAccessLayerLog.getData(dbName, appId, dbValue, initBy, extra);
                        return null;
                    }
                })
                .fulfill(null);
        }
    }

    public static void doAllTrackingEvents(final Context context,
                                           final String appId,
                                           final String fbName,
                                           final String gaCategory,
                                           final String gaAction,
                                           final String gaLabel,
                                           final long gaValue,
                                           final String dbName,
                                           final String initBy,
                                           final Boolean dbValue) {

        // Same fan-out with no extra JSON.
        doAllTrackingEvents(context,appId,fbName,gaCategory,gaAction,gaLabel,gaValue,dbName,initBy,dbValue,null);
    }

    public static void doAllTrackingEvents(final Context context,
                                           final String gaCategory, final String gaAction,
                                           final String gaLabel, final long gaValue,
                                           final String dbName,    final String initBy,
                                           final Boolean dbValue, final String name, final Bundle bundle) {

        // The Facebook event here uses the caller's bundle and no price. The delegate call passes
        // a null fbName so the Facebook event is not sent twice, and it also passes a null appId.
        if (name != null) { sendFBEvent(context, name, bundle); }
        doAllTrackingEvents(context,null,null,gaCategory,gaAction,gaLabel,gaValue,dbName, initBy, dbValue);
    }

    public static void sendPushToken() {
        // Uses the application context from the app singleton, so callers need not pass a context.
        final Context context = ChatMahal.getInstance().getApplicationContext();

        final String fcmToken = UtilsLocalStorage.getLocalStorageString( context, "identity", "fcmToken" , "");
        final String newFcmToken = UtilsLocalStorage.getLocalStorageString( context, "identity", "newFcmToken" , "");
        final boolean isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted" , false);

        // A push is needed only when the last token sent differs from the newest one received and
        // phone validation is done. When both tokens are empty, nothing is sent.
        if (!fcmToken.equals(newFcmToken) && isPhoneValidationCompleted) {
            new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        JSONObject data = new JSONObject();
                        data.put("pushToken", newFcmToken);

                        DataAccessLayerUpdate.getData(data);
                        // The stored token is updated only after the server call returns without
                        // throwing. On failure the two values still differ, so a later call tries
                        // again.
                        UtilsLocalStorage.setLocalStorageString( context, "identity", "fcmToken", newFcmToken );
                        return null;
                    }
                })
                .onReject(new PromiseRunnableReject() {
                    @Override
                    public void run(Exception e) {
                        UtilsDebug.logD(TAG , "push token db update failed");

                        JSONObject data = new JSONObject();
                        UtilsJSON.JSONObjectPut(data, "message", "fcm token db update failed");
                        UtilsJSON.JSONObjectPut(data, "phoneNumber", Utils.getPhoneNumber());
                        UtilsJSON.JSONObjectPut(data, "userId", Utils.getUserId());
                        UtilsJSON.JSONObjectPut(data, "adId", Utils.getAdId());
                        UtilsJSON.JSONObjectPut(data, "error", e.toString());

                        // The failure goes to ACRA as a silent report whose message is the JSON
                        // with the user's identifiers and the error text, so the app keeps
                        // running.
                        ACRA.getErrorReporter().handleSilentException(new Exception(data.toString()));
                    }
                })
                .fulfill(null);
        }
    }

    public static void sendSmsStringFound(String foundTracking) {
        Context context = ChatMahal.getInstance().getApplicationContext();

        // Defaults used for any tag not matched below, null included.
        String category = "SendSMS";
        String fbName = "SMSSent";
        String initBy = "SMSSent";

        if ("SMSFrequently".equals(foundTracking)) {
            category = "SendSMSFrequentlyUsed";
            fbName = "SMSChatsTab_SMSSent";
            initBy = "ChatsTab";
        } else if ("SMSShare_ContactsTab".equals(foundTracking)) {
            category = "SendSMSContactsTab";
            fbName = "SMSContactsTab_SMSSent";
            initBy = "ContactsTab";
        } else if ("SMSShare_NewMessageScreen".equals(foundTracking)) {
            category = "SendSMSNewMessageScreen";
            fbName = "SMSNewMessageScreen_SMSSent";
            initBy = "NewMessageScreen";
        }

        // The GA action is always SMSSent with an empty label and value 0, while the category,
        // Facebook name and initBy vary by tag.
        sendGAEvent(context, category, "SMSSent", "", 0);
        sendFBEvent( context, fbName);
        sendDBEvent( "SMSSent", initBy, null);
    }

    /**
     * Maps a few known package names to readable app names for tracking labels. Any other value,
     * null included, is returned unchanged.
     */
    public static String getAppByPackage(String packageName) {
        if("com.whatsapp".equals(packageName)){
            packageName = "WhatsApp";
        } else if ("com.facebook.katana".equals(packageName)) {
            packageName = "Facebook";
        } else if ("com.google.android.apps.plus".equals(packageName)) {
            packageName = "Google Plus";
        } else if ("com.facebook.orca".equals(packageName)) {
            packageName = "FB Messenger";
        } else if ("com.google.android.gm".equals(packageName)) {
            packageName = "Gmail";
        } else if ("com.twitter.android".equals(packageName)) {
            packageName = "Twitter";
        } else if ("com.google.android.talk".equals(packageName)) {
            packageName = "Hangouts";
        } else if ("com.google.android.apps.messaging".equals(packageName)) {
            packageName = "Android Messages";
        } else if ("com.google.android.apps.docs".equals(packageName)) {
            packageName = "Clip Board";
        }
        return packageName;
    }

    /** Logs each runtime permission asked for with its answer (granted or denied) under origin. */
    public static void sendRunTimePermissionsTracking(Context context, String[] permissions, int[] grantResults, String origin) {
        // The loop stops at the shorter array. Example: CAMERA granted from origin Chat sends GA
        // label Granted_Chat and server action RunTimePermissionGranted, with the permission in
        // the extra JSON.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            String answer = grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED ? "Granted" : "Denied";
            sendGAEvent(context, "ui_action_RunTimePermissions", permissions[i], answer + "_" + origin, 0L);
            sendDBEvent("RunTimePermission" + answer, origin, UtilsJSON.createJSONObjectFromList("permission", permissions[i]));
        }
    }

    /** Logs a feed image that failed to load. */
    public static void sendFeedImageFabricEvent(String feedId, String imageUrl, String url) {
        // The feed id travels in the initBy slot of the server log.
        sendDBEvent("FeedImageLoadFail", feedId, UtilsJSON.createJSONObjectFromList("image", imageUrl, "url", url));
    }

    /** As sendDBEvent, but the returned promise yields the server's response. */
    public static Promise sendDBEventWithResponse(final String action, final String initBy, final JSONObject extra) {
        return new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // Unlike in sendDBEvent, the getData result becomes the promise value instead of
                // being dropped.
                return DataAccessLayerLog.getData(action, null, true, initBy, extra);
            }
        }).fulfill(null);
    }

    /** Logs, once per install, that this user has sent a first message. */
    public static void updateFirebaseFirstMessageTag(Context context) {
        // The stored flag is set before logging, so any later call returns at this check.
        if (UtilsLocalStorage.getLocalStorageBoolean(context, "tracking", "firstMessage", false)) return;
        UtilsLocalStorage.setLocalStorageBoolean(context, "tracking", "firstMessage", true);
        sendFCMEvent(context, "firstMessage");
    }
}
