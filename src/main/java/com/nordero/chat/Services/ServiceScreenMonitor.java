package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;

import com.nordero.chat.Utils.UtilsDebug;

/**
 * Started on screen on and off. The "action" extra is "SCREEN_ON", "SCREEN_OFF" or empty, and is
 * recorded.
 */
public class ServiceScreenMonitor extends IntentService
{
    private static final String TAG = "ServiceScreenMonitor";

    public ServiceScreenMonitor()
    {
        super(ServiceScreenMonitor.class.getName());
    }


    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        String screenState = intent.getStringExtra("action");

        UtilsDebug.logD(TAG, "Screen state: " + screenState);
    }
}
