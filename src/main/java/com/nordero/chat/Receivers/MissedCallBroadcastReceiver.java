/*
 * Reacts to phone-state broadcasts only while the app is in the foreground and phone validation is
 * not yet marked complete. On a ringing state it hands the caller's number to
 * ServiceMissedCallVerification and sends delivery events. When a delivery start time has been
 * stored, it also sends the delay since then.
 */
package com.nordero.chat.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Services.ServiceMissedCallVerification;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

public class MissedCallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null) {
            // Calls that arrive while the app is in the background are ignored entirely, including
            // their tracking.
            if (ChatMahal.isAppInForeground()) {
                boolean isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false);
                if (!isPhoneValidationCompleted) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                        // Idle and off-hook states do nothing; a bundle without a state extra
                        // throws NullPointerException here.
                        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            Intent servIntent = new Intent(context, ServiceMissedCallVerification.class);
                            servIntent.putExtra("incomingNumber", incomingNumber);
                            context.startService(servIntent);

                            long callDeliveryTimeEnd = System.currentTimeMillis();
                            // -1 means no start time was stored. The timing goes out only when one
                            // exists, and the key is then removed, so a later ring sends no second
                            // timing. Example: a start of 10,000 ms and a ring at 25,000 ms give
                            // 15,000 ms.
                            long callDeliveryTimeStart = UtilsLocalStorage.getLocalStorageLong(context, "validation", "MissedCallDeliveryTimeStart", -1);
                            UtilsTracking.sendGAEvent(context, "ValidationMethodsDelivery", "MissedCall", "Received", 0);
                            UtilsTracking.sendFBEvent(context, "MissedCall_Received");
                            UtilsTracking.sendDBEvent("MissedCallDeliveryRate", "Received", null);
                            if (callDeliveryTimeStart > -1) {
                                UtilsTracking.sendGATiming(context, "MissedCallDeliveryTime", callDeliveryTimeEnd - callDeliveryTimeStart, "", "");
                                UtilsLocalStorage.removeLocalStorage(context, "validation", "MissedCallDeliveryTimeStart");
                            }
                        }
                    }
                }
            }
        }
    }
}
