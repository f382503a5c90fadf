/*
 * Checks the active network on the service's worker thread and writes the result only to the debug
 * log, which UtilsDebug skips in release builds.
 */
package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;

import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;

/**
 * Started on every connectivity change. It records whether the device is online now.
 */
public class ServiceConnectivityMonitor extends IntentService
{
    private static final String TAG = "ServiceConnectivityMonitor";

    public ServiceConnectivityMonitor()
    {
        // IntentService names its worker thread with this string.
        super(ServiceConnectivityMonitor.class.getName());
    }


    @Override protected void onHandleIntent(Intent intent)
    {
        // Connected but unable to reach the servers still gives true.
        boolean isConnected = UtilsDevice.isInternetConnectionExist(this);

        UtilsDebug.logD(TAG, "Connectivity changed, connected: " + isConnected);
    }
}
