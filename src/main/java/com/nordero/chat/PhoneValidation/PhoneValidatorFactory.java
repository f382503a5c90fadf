/*
 * Maps a verification type string such as "sinch:sms" to a PhoneValidator, and gives the
 * screen-side data each type needs. create builds the validator for a type and keeps it in the
 * shared static currentValidator. getPubSubForMethod picks the PubSub channel that the matching
 * verification activity publishes on. The validators subscribe to that channel so that their start
 * promise settles when the screen reports back. getNextAvailableMethodData supplies the button
 * text, popup flag, analytics action and label for the screen that offers the next method.
 */
package com.nordero.chat.PhoneValidation;

import android.content.Context;

import com.nordero.chat.Activities.ActivityPhoneVerificationIVR;
import com.nordero.chat.Activities.ActivityPhoneVerificationMissedCall;
import com.nordero.chat.Activities.ActivityPhoneVerificationSMS;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class PhoneValidatorFactory {

    /**
     * Type keys are written as provider:method, and getSMSPattern in the validators tests for
     * ":sms" in them. The same keys select cases in all three switches here, so a new key has to
     * be added to each switch that should handle it.
     */
    public static final String CHECKMOBI_SMS            = "checkMobi:sms";
    public static final String CHECKMOBI_REVERSECLI     = "checkMobi:reverse_cli";
    public static final String CHECKMOBI_IVR            = "checkMobi:ivr";
    public static final String SILA_SMS                 = "sila:sms";
    public static final String SILA_DELAYED             = "sila:delayed";
    public static final String TWILIO_SMS               = "twilio:sms";
    public static final String SINCH_SMS                = "sinch:sms";
    public static final String SINCH_REVERSECLI         = "sinch:reverse_cli";


    /**
     * Shared across the app as the validator most recently built by create. It is null after a
     * call with an unknown type.
     */
    public static PhoneValidator currentValidator = null;

    /**
     * The part after the colon in the key goes to the validator as its method, and the full key
     * goes in as its typeName. A null type throws NullPointerException from the String switch.
     */
    public static PhoneValidator create(Context context, String type){

        // Reset first so that an unmatched type returns null instead of the previous validator.
        currentValidator = null;

        switch(type){
            case CHECKMOBI_SMS:
                currentValidator = new PhoneValidatorCheckMobi(context, "sms",         CHECKMOBI_SMS);         break;
            case CHECKMOBI_REVERSECLI:
                currentValidator = new PhoneValidatorCheckMobi(context, "reverse_cli", CHECKMOBI_REVERSECLI);  break;
            case CHECKMOBI_IVR:
                currentValidator = new PhoneValidatorCheckMobi(context, "ivr",         CHECKMOBI_IVR);         break;
            case SILA_SMS:
                currentValidator = new PhoneValidatorSila (context, "sms",         SILA_SMS);             break;
            case SILA_DELAYED:
                currentValidator = new PhoneValidatorSila (context, "delayed",          SILA_DELAYED);             break;
            case TWILIO_SMS:
                currentValidator = new PhoneValidatorTwilio (context, "sms",         TWILIO_SMS);            break;
            case SINCH_SMS:
                currentValidator = new PhoneValidatorSinch (context, "sms",         SINCH_SMS);            break;
            case SINCH_REVERSECLI:
                currentValidator = new PhoneValidatorSinch (context, "reverse_cli",         SINCH_REVERSECLI);            break;
            // Unknown types fall through with currentValidator still null, and callers receive
            // null.
            default:
                break;
        };

        return currentValidator;
    }

    /**
     * Builds a JSONObject of UI hints for offering another try after currentMethode. SILA_DELAYED
     * and unknown keys match no case and return an empty object.
     */
    public static JSONObject getNextAvailableMethodData(String currentMethode){

        JSONObject data = new JSONObject();

        // The four SMS types share one result. Only that result sets isShowConfirmationPopup; the
        // other types leave it out.
        switch(currentMethode){
            case CHECKMOBI_SMS:
            case SILA_SMS:
            case TWILIO_SMS:
            case SINCH_SMS:
                UtilsJSON.JSONObjectPut(data, "nextButtonText", ChatMahal.getInstance().getResources().getString(R.string.phone_verification_sms_resend));
                UtilsJSON.JSONObjectPut(data, "isShowConfirmationPopup", true);
                UtilsJSON.JSONObjectPut(data, "googleAction", "ResendCode");
                UtilsJSON.JSONObjectPut(data, "nextOptionInLabel", ChatMahal.getInstance().getResources().getString(R.string.phone_verification_sms_next_option));
                break;
            // IVR and reverse_cli use the same "call me" button text. They differ only in
            // googleAction and in the next-option label.
            case CHECKMOBI_IVR:
                UtilsJSON.JSONObjectPut(data, "nextButtonText", ChatMahal.getInstance().getResources().getString(R.string.phone_verification_ivr_call_me));
                UtilsJSON.JSONObjectPut(data, "googleAction", "CallMeIVR");
                UtilsJSON.JSONObjectPut(data, "nextOptionInLabel", ChatMahal.getInstance().getResources().getString(R.string.phone_verification_ivr_next_option));
                break;
            case CHECKMOBI_REVERSECLI:
            case SINCH_REVERSECLI:
                UtilsJSON.JSONObjectPut(data, "nextButtonText", ChatMahal.getInstance().getResources().getString(R.string.phone_verification_ivr_call_me));
                UtilsJSON.JSONObjectPut(data, "googleAction", "CallMeRCL");
                UtilsJSON.JSONObjectPut(data, "nextOptionInLabel", ChatMahal.getInstance().getResources().getString(R.string.phone_verification_missed_next_option));
                break;

        }

        return data;
    }

    /**
     * Returns the static channel of the verification activity that a type opens. SILA_DELAYED and
     * unknown keys return null, so callers must not subscribe for those types.
     */
    public static PubSub getPubSubForMethod(String type) {
        PubSub pubSub = null;
        switch(type){
            case CHECKMOBI_SMS:
            case SILA_SMS:
            case TWILIO_SMS:
            case SINCH_SMS:
                pubSub = ActivityPhoneVerificationSMS.PhoneValidationSMSPubSub;
                break;
            case CHECKMOBI_REVERSECLI:
            case SINCH_REVERSECLI:
                pubSub = ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub;
                break;
            case CHECKMOBI_IVR:
                pubSub = ActivityPhoneVerificationIVR.PhoneValidationIVRPubSub;
                break;
        }
        return pubSub;
    }
}
