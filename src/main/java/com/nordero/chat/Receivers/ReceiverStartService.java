/*
 * Logs the action of any broadcast it receives, then starts the monitor through
 * Utils.startMonitor. The start happens only when the "isServiceOn" flag in "monitor" storage is
 * true. The flag defaults to false, so nothing starts until it has been stored.
 */
package com.nordero.chat.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsLocalStorage;

public class ReceiverStartService extends BroadcastReceiver
{
    private static final String TAG = "ReceiverStartService";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action != null)
        {
            UtilsDebug.logD(TAG, "BroadcastReceiver fired: " + action);
        }
        else
        {
            UtilsDebug.logD(TAG, "BroadcastReceiver fired: no action found");
        }

        boolean isServiceStart = UtilsLocalStorage.getLocalStorageBoolean(context, "monitor", "isServiceOn", false);
        if (isServiceStart)
        {
            Utils.startMonitor(context);
        }
    }
}
