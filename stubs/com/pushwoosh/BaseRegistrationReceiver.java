/*
 * Stand-in for com.pushwoosh.BaseRegistrationReceiver (Pushwoosh push SDK 4).
 * It is a stand-in because the served 4.x needs GCM, which is not served. PushManager sends the
 * registration broadcast that this receiver hears.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the "<package>.com.pushwoosh.REGISTER_BROAD_CAST_ACTION" broadcast. Its extras hold one
 * of REGISTER_EVENT (the push token) or REGISTER_ERROR_EVENT (the error text).
 */
public abstract class BaseRegistrationReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    public abstract void onRegisterActionReceive(Context context, Intent intent);
}
