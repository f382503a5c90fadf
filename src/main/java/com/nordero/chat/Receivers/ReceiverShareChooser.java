package com.nordero.chat.Receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Utils.UtilsTracking;

/**
 * Told by the system share chooser which app the user picked. The pick is tracked with the app's
 * display name and the share's "origin" extra.
 */
public class ReceiverShareChooser extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // Nothing was picked, for example when the chooser was dismissed.
        if (chosenComponent == null)
        {
            return;
        }

        String origin = intent.getStringExtra("origin");
        // Known packages get a readable name, such as "WhatsApp"; others keep the package name.
        String appName = UtilsTracking.getAppByPackage(chosenComponent.getPackageName());

        UtilsTracking.doAllTrackingEvents(context, appName, "ShareChosenApp_ANS", "ui_action_Share", "ANSChosenApp", appName, 0L, "ANSChosenApp", origin, true);
    }
}
