/*
 * Forwards screen broadcasts to ServiceScreenMonitor as an "action" extra of SCREEN_OFF or
 * SCREEN_ON; any other action is forwarded as an empty string.
 */
package com.nordero.chat.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Services.ServiceScreenMonitor;

public class ReceiverScreenState extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            String screenState = "";
            // An intent with no action throws NullPointerException here.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                // On screen off
                screenState = "SCREEN_OFF";
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                // On screen on
                screenState = "SCREEN_ON";
            }

            Intent servIntent = new Intent(context, ServiceScreenMonitor.class);
            servIntent.putExtra("action", screenState);
            context.startService(servIntent);
        }
    }
}
