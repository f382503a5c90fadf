/*
 * Hands the number from the "incomingNumber" extra to the missed-call verification activity
 * through its static instance; when no instance exists, the number is dropped and nothing is
 * retried.
 */
package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;

import com.nordero.chat.Activities.ActivityPhoneVerificationMissedCall;
import com.nordero.chat.Utils.UtilsDebug;

public class ServiceMissedCallVerification extends IntentService
{
    private static final String TAG = "ServiceMissedCallVerification";

    public ServiceMissedCallVerification()
    {
        super(ServiceMissedCallVerification.class.getName());
    }


    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        // The extra may be null and is passed on as it is.
        String incomingNumber = intent.getStringExtra("incomingNumber");

        UtilsDebug.logD("zzz", "ServiceMissedCallVerification: " + incomingNumber);

        if (ActivityPhoneVerificationMissedCall.instance != null)
        {
            ActivityPhoneVerificationMissedCall.instance.setVerification(incomingNumber);
        }
    }
}
