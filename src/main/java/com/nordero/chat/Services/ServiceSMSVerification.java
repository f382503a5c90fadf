package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;

import com.nordero.chat.Activities.ActivityPhoneVerificationSMS;
import com.nordero.chat.Utils.UtilsDebug;

/**
 * Hands a code read from an incoming SMS to the SMS verification screen.
 */
public class ServiceSMSVerification extends IntentService
{
    private static final String TAG = "ServiceSMSVerification";

    public ServiceSMSVerification()
    {
        super(ServiceSMSVerification.class.getName());
    }


    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        String code = intent.getStringExtra("code");

        UtilsDebug.logD(TAG, "Code received by SMS");

        // The code reaches verification only while that screen's instance exists; otherwise it is
        // dropped and the user can still type it. Surrounding white space is removed: the text
        // after a pattern such as "code:" starts with a space.
        if (code != null && ActivityPhoneVerificationSMS.instance != null)
        {
            ActivityPhoneVerificationSMS.instance.setVerificationCode(code.trim(), true);
        }
    }
}
