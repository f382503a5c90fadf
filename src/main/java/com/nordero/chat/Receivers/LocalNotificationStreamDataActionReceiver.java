package com.nordero.chat.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Misc.LocalNotificationStreamData;

/**
 * Receives the buttons of the stream notification and passes the intent's action ("Next") to
 * LocalNotificationStreamData.
 */
public class LocalNotificationStreamDataActionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action != null)
        {
            // The application context is used in case this call creates the instance, which
            // keeps its context.
            LocalNotificationStreamData.getInstance(context.getApplicationContext()).onActionLocalNotificationStreamData(action);
        }
    }
}
