/*
 * While phone validation is pending, reads each SMS part in the broadcast. Parts that contain
 * certain words produce delivery events. A code found after the current validator's pattern is
 * passed to ServiceSMSVerification. The pattern is read from
 * PhoneValidatorFactory.currentValidator when the broadcast arrives. Any exception, such as a
 * missing "pdus" array, is caught and logged, and the rest of the broadcast is dropped.
 */
package com.nordero.chat.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.nordero.chat.PhoneValidation.PhoneValidator;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.Services.ServiceSMSVerification;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false);
        if (!isPhoneValidationCompleted) {
            final Bundle bundle = intent.getExtras();
            // Stays null when there is no current validator, and then no code is extracted; only
            // tracking runs.
            String SMSPattern = null;

            PhoneValidator currentValidator = PhoneValidatorFactory.currentValidator;
            if (currentValidator != null) {
                SMSPattern = currentValidator.getSMSPattern();
            }

            try
            {
                if (bundle != null)
                {
                    // Each element is one message part in byte form, decoded with the
                    // single-argument createFromPdu.
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");
                    for (int i = 0; i < pdusObj.length; i++)
                    {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        String senderAddress = currentMessage.getDisplayOriginatingAddress();
                        String message = currentMessage.getDisplayMessageBody();

                        UtilsDebug.logD("zzz", "Received SMS, Sender: " + senderAddress);

                        if (message != null) {
                            // These case-sensitive tests run on each part, apart from code
                            // extraction, so a message split into several matching parts sends its
                            // events more than once.
                            if (message.indexOf("Sila") > -1 ||
                                    message.indexOf("verification") > -1 ||
                                    message.indexOf("validation") > -1) {

                                UtilsTracking.sendGAEvent(context, "ValidationMethodsDelivery", "SMS", "Received", 0);
                                long callDeliveryTimeEnd = System.currentTimeMillis();
                                // -1 means no start time was stored. The key is removed after use,
                                // so only the first matching part sends a timing. For example, a
                                // start of 3,000 ms and a receipt at 8,000 ms give 5,000 ms.
                                long callDeliveryTimeStart = UtilsLocalStorage.getLocalStorageLong(context, "validation", "SMSDeliveryTimeStart", -1);
                                if (callDeliveryTimeStart > -1) {
                                    UtilsTracking.sendGATiming(context, "SMSDeliveryTime", callDeliveryTimeEnd - callDeliveryTimeStart, "", "");
                                    UtilsLocalStorage.removeLocalStorage(context, "validation", "SMSDeliveryTimeStart");
                                }
                                UtilsTracking.sendFBEvent(context, "SMSDelivery_Received");
                                UtilsTracking.sendDBEvent("SMSDeliveryRate", "Received", null);
                            }

                            if (SMSPattern != null && SMSPattern.length() > 0) {
                                if (message.indexOf(SMSPattern) > -1) {
                                    // The code is everything after the first occurrence of the
                                    // pattern, wherever it appears in the message.
                                    // For example, pattern "Code: " and "Code: 1234"
                                    // give "1234".
                                    String code = message.substring(message.indexOf(SMSPattern) + SMSPattern.length());
                                    Intent servIntent = new Intent(context, ServiceSMSVerification.class);
                                    servIntent.putExtra("code", code);
                                    context.startService(servIntent);
                                    // Stops at the first code found, so later parts in this
                                    // broadcast are neither tracked nor searched.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Also catches ClassCastException when an element of "pdus" is not a byte array.
                UtilsDebug.logD("zzz", "Exception: " + e.getMessage());
            }
        }
    }
}
