/*
 * Stand-in for com.pushwoosh.BasePushMessageReceiver (Pushwoosh push SDK 4).
 * It is a stand-in because the served 4.x needs GCM, which is not served.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the "<package>.action.PUSH_MESSAGE_RECEIVE" broadcast of a received push.
 */
public abstract class BasePushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
