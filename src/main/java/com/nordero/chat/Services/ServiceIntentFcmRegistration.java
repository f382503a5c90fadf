/*
 * Obtains the Firebase Cloud Messaging token and hands it to local storage, tracking and
 * Pushwoosh. The static entry point first decides, inside a promise chain, whether to delete the
 * current Firebase instance ID so that a fresh token is issued, then starts this intent service.
 * The service thread polls for a token up to 100 times, five seconds apart, and stops at the first
 * non-empty one. Failures along either path go out as silent debug reports rather than exceptions.
 */
package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerCheckFCMToken;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.json.JSONObject;

public class ServiceIntentFcmRegistration extends IntentService
{
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    public static void init(final Context context)
    {
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] params) throws Exception
            {
                // A token is cleared on the very first run after install, and later only when
                // phone validation is complete, the user ID is non-empty and the server check
                // flags the stored token as invalid.
                boolean clearToken = false;

                if (UtilsLocalStorage.getLocalStorageBoolean(context, "pushToken", "oldInstall", false))
                {
                    if (UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false) &&
                            (UtilsUser.getUserId().length() > 0))
                    {
                        JSONObject jdata = DataAccessLayerCheckFCMToken.getData();
                        if (jdata != null)
                        {
                            clearToken = jdata.optBoolean("isFcmInvalid", false);
                        }
                    }
                }
                else
                {
                    UtilsLocalStorage.setLocalStorageBoolean(context, "pushToken", "oldInstall", true);

                    clearToken = true;
                }

                if (clearToken)
                {
                    try {
                        // Deleting the instance ID drops the old token so the service's getToken
                        // call gets a new one; an IOException here is reported, but the chain
                        // still goes on to start the service.
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    }
                    catch (IOException e)
                    {
                        reportEmptyToken(e.toString());
                    }
                }

                return null;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] params) throws Exception
            {
                final Intent intent = new Intent(context, ServiceIntentFcmRegistration.class);
                context.startService(intent);

                return null;
            }
        }).onReject(new PromiseRunnableReject() {
            @Override
            public void run(Exception e) {
                // Exceptions thrown in the steps above reach this handler, which reports them.
                reportEmptyToken(e.toString());
            }
        }).fulfill(null);
    }

    public ServiceIntentFcmRegistration()
    {
        // TAG becomes the name of the worker thread that IntentService runs onHandleIntent on.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        int attemptsCount = 0;

        String errorMsg = "";

        retryLoop:
        for (attemptsCount = 0; attemptsCount < 100; attemptsCount++)
        {
            if (!UtilsDevice.isInternetConnectionExist(ChatMahal.getInstance()))
            {
                errorMsg = "No internet connection";
            }
            else
            {
                try
                {
                    String token = FirebaseInstanceId.getInstance().getToken(getResources().getString(R.string.gcm_defaultSenderId), "FCM");

                    if (processToken(token))
                    {
                        // Clearing the message on success is what keeps the final report from
                        // firing.
                        errorMsg = "";

                        break retryLoop;
                    }
                    else
                    {
                        errorMsg = "FCM token is null";
                    }
                }
                catch (Exception e)
                {
                    errorMsg = e.toString();
                }
            }

            SystemClock.sleep(5000);
        }

        // Every failing branch leaves a non-empty message, so this report goes out only when all
        // attempts failed.
        if (errorMsg.length() > 0)
        {
            reportEmptyToken("Retreive FCM token. Error: " + errorMsg);
        }
    }

    private boolean processToken(String token)
    {
        // Null and empty tokens both count as failure so the loop retries; a valid token is saved
        // under identity/newFcmToken, then passed on to tracking and Pushwoosh.
        if ((token == null) || (token.length() == 0))
        {
            return false;
        }
        else
        {
            UtilsLocalStorage.setLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "newFcmToken", token);

            UtilsTracking.sendPushToken();

            UtilsPushwoosh.updatePushwooshToken(token);

            return true;
        }
    }

    private static void reportEmptyToken(String error)
    {
        // The message field is fixed whatever the cause; the real cause travels in the error
        // field, along with the phone number, user ID and adId.
        JSONObject jbody = new JSONObject();
        UtilsJSON.JSONObjectPut(jbody, "message", "fcm token null");
        UtilsJSON.JSONObjectPut(jbody, "phoneNumber", UtilsUser.getPhoneNumber());
        UtilsJSON.JSONObjectPut(jbody, "userId", UtilsUser.getUserId());
        UtilsJSON.JSONObjectPut(jbody, "adId", UtilsUser.getAdId());
        UtilsJSON.JSONObjectPut(jbody, "error", error);
        UtilsDebug.silentReport(jbody);
    }
}
