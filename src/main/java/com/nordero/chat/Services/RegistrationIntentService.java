package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;
import com.google.firebase.iid.FirebaseInstanceId;

import org.acra.ACRA;
import org.json.JSONObject;

// Retrieves the FCM token, stores it and sends it to the server
public class RegistrationIntentService extends IntentService
{
    /**
     * The tag also names the worker thread that IntentService creates.
     */
    private static final String TAG = "RegIntentService";


    public RegistrationIntentService()
    {
        super(TAG);
    }



    /**
     * Runs on the IntentService worker thread, so the sleeps below never block the UI. There are
     * at most 100 attempts, 5 seconds apart: 100 × 5 s = 500 s of waiting before giving up.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        String lastErrorMsg = "";

        // we can give a couple of minutes to the firebase servers to give us a token
        for (int i = 0; i < 100; i++)
        {
            // without an internet connection there is no token to fetch, just wait
            if (UtilsDevice.isInternetConnectionExist(ChatMahal.getInstance()))
            {
                try
                {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    boolean result = processToken(token);

                    if (result)
                    {
                        // Cleared so that the report after the loop is skipped once a token has
                        // been stored.
                        lastErrorMsg = "";
                        break;
                    }

                    // Reached only when processToken returned false, which happens only for a null
                    // or empty token.
                    lastErrorMsg = "FCM token is null";
                }
                catch (Exception ex)
                {
                    lastErrorMsg = ex.toString();
                }
            }
            else
            {
                lastErrorMsg = "No internet connection";
            }

            // retry after 5 seconds
            SystemClock.sleep(5 * 1000);
        }

        // Non-empty only when all 100 attempts failed. It holds the reason from the last attempt
        // only.
        if (lastErrorMsg.length() > 0)
        {
            reportEmptyToken("Retreive FCM token. Error: " + lastErrorMsg);
        }
    }



    /**
     * Returns false for a null or empty token and leaves storage untouched. Otherwise the token is
     * stored before it is sent.
     */
    private boolean processToken(String token)
    {
        // Check if token is null or empty
        if ((token == null || token.length() == 0))
        {
            return false;
        }

        // Save the FCM token in local storage
        UtilsLocalStorage.setLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "newFcmToken", token);

        // Send the new fcm token to the server
        UtilsTracking.sendPushToken();

        return true;
    }




    /**
     * Sent silently through ACRA, so no crash dialog appears and the service finishes normally.
     * "message" is always "fcm token null"; the real cause is in "error".
     */
    private void reportEmptyToken(String error)
    {
        JSONObject acraReport = new JSONObject();

        UtilsJSON.JSONObjectPut(acraReport, "message", "fcm token null");
        UtilsJSON.JSONObjectPut(acraReport, "phoneNumber", Utils.getPhoneNumber());
        UtilsJSON.JSONObjectPut(acraReport, "userId", Utils.getUserId());
        UtilsJSON.JSONObjectPut(acraReport, "adId", Utils.getAdId());
        UtilsJSON.JSONObjectPut(acraReport, "error", error);

        ACRA.getErrorReporter().handleSilentException(new Exception(acraReport.toString()));
    }
}
