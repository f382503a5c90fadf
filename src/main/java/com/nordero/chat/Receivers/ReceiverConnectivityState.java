/*
 * Starts ServiceConnectivityMonitor on every broadcast it receives; the intent's action and extras
 * are neither read nor passed on.
 */
package com.nordero.chat.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Services.ServiceConnectivityMonitor;

public class ReceiverConnectivityState extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent servIntent = new Intent(context, ServiceConnectivityMonitor.class);
        context.startService(servIntent);
    }
}
