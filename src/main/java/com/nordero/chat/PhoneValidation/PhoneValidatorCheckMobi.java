/*
 * Verifies a phone number through CheckMobiService by SMS, reverse_cli or IVR, chosen by the
 * method string. startValidation subscribes to the PubSub for this type name. For IVR it first
 * waits for the IVR screen's call-me event. It then requests a validation, keeping the returned
 * key and pin hash, opens the method's screen, and resolves only when the PubSub publishes.
 * confirmValidation relies on that stored key: it checks the code, derives a pin, verifies it with
 * the service, then confirms with the app server through DataAccessLayerVerify. Calling
 * confirmValidation before a successful request always fails, because validationKey is still null.
 */
package com.nordero.chat.PhoneValidation;

import android.content.Context;

import com.nordero.chat.Activities.ActivityPhoneVerificationIVR;
import com.nordero.chat.DataAccessLayer.DataAccessLayerVerify;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.PhoneValidation.checkMobiSdk.AsyncResponse;
import com.nordero.chat.PhoneValidation.checkMobiSdk.CheckMobiService;
import com.nordero.chat.PhoneValidation.checkMobiSdk.ErrorCode;
import com.nordero.chat.PhoneValidation.checkMobiSdk.ValidationType;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPhone;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONObject;

public class PhoneValidatorCheckMobi implements PhoneValidator {
    public static final String SMS_PATTERN = "Sila validation code:";
    private Context context;
    private String method;
    /**
     * Validation id and pin hash from the service's request response; both stay null until
     * startCheckMobiValidationRequest succeeds.
     */
    private String validationKey;
    private String caller_id_hash;
    private String typeName;



    /**
     * With false, the service is told to hang up on the server side (the value is inverted below),
     * and hangupCall uses the service call rather than the phone.
     */
    private boolean use_client_hangup = false;
    private boolean close_call_for_failed_cli = true;
    private String api_secret_key = "YOUR_CHECKMOBI_SECRET_KEY";

    /**
     * Configures the shared CheckMobiService instance, so each new validator overwrites the secret
     * key, the hangup mode and the notification URL for every user of that singleton.
     */
    public PhoneValidatorCheckMobi(final Context context, final String method, final String typeName) {
        this.context = context;
        this.method = method;
        this.typeName = typeName;



        this.caller_id_hash = null;
        this.validationKey = null;



        CheckMobiService.getInstance().SetUseServerHangup(!use_client_hangup);
        CheckMobiService.getInstance().SetSecretKey(api_secret_key);

        if(!"local".equals("live")) {
            CheckMobiService.getInstance().SetNotificationUrl("https://notify.example/checkmobi");
        }
    }

    public Promise startValidation(final String phoneNumber,final String normalizedNumber, final String nextMethod) {
        final Promise startValidationPromise = new Promise();
        final Promise pubSubPromise = new Promise();

        // The PubSub is looked up by type name, so the later events for this method arrive on it.
        final PubSub pubSub = PhoneValidatorFactory.getPubSubForMethod(getTypeName());

        // One-shot listener: it unsubscribes itself on the first message and fulfills
        // pubSubPromise, which the last step returns, so the outer chain finishes only once that
        // message arrives. For reverse_cli the message is first checked for a timeout.
        final PubSubRunnable pubSubRunnable = new PubSubRunnable() {
            @Override
            public void run(Object arg) {

                if(method.equals("reverse_cli"))
                    checkVerificationTimeout(arg);

                pubSub.unsubscribe(this);

                pubSubPromise.fulfill(arg);
            }
        };

        startValidationPromise.
                then(new PromiseRunnableThen() {
                         @Override
                         public Object run(Object[] arg) throws Exception {

                             // Subscribes before any request is sent, so a message published while
                             // the request is in flight is not lost.
                             pubSub.subscribe(pubSubRunnable);


                             // IVR first opens its own screen and waits on that screen's call-me
                             // PubSub; the other methods go straight to the request.
                             if ( method.equals("ivr")) {
                                 final Promise promise = new Promise();

                                final PubSubRunnable pubSubRunnableCallMe = new PubSubRunnable() {
                                     @Override
                                     public void run(Object arg) {
                                         ActivityPhoneVerificationIVR.PhoneValidationIVRCallMePubSub.unsubscribe(this);

                                         promise.fulfill(arg);

                                     }
                                 };

                                 ActivityPhoneVerificationIVR.PhoneValidationIVRCallMePubSub.subscribe(pubSubRunnableCallMe);
                                 UtilsGoToActivity.goToActivityPhoneVerificationIVR(context, phoneNumber,normalizedNumber, nextMethod);
                                 return promise;
                             }
                             return null;
                         }
                     }).then(new PromiseRunnableThen() {
                         @Override
                         public Object run(Object[] arg) throws Exception {

                             // For IVR, a null result becomes "error", and isSuccess false becomes
                             // "canceled", which newUser treats as a cancel rather than a failed
                             // method. Every failure path here and below unsubscribes
                             // pubSubRunnable, so the listener does not outlive the attempt.
                             if ( method.equals("ivr")) {
                                 JSONObject res= (JSONObject)arg[0];

                                 if (res == null) {
                                     pubSub.unsubscribe(pubSubRunnable);
                                     throw new Exception("error");
                                 }
                                 else {
                                     Boolean isSuccess = UtilsJSON.JSONObjectOptBoolean(res, false, "isSuccess");
                                     if (!isSuccess) {
                                         pubSub.unsubscribe(pubSubRunnable);
                                         throw new Exception("canceled");
                                     }
                                 }
                             }

                             // The request is sent for the normalized number, not the number as
                             // typed.
                             return startCheckMobiValidationRequest(normalizedNumber);
                         }
                     }).
                then(new PromiseRunnableThen() {
                         @Override
                         public Object run(Object[] arg) throws Exception
                         {

                             JSONObject res= (JSONObject)arg[0];

                             if (res == null) {
                                 pubSub.unsubscribe(pubSubRunnable);
                                 throw new Exception("error");
                             }
                             else
                             {
                                 boolean success = UtilsJSON.JSONObjectOptBoolean(res, false,"success");

                                 // The service's error text becomes the exception message, which
                                 // newUser reports to ACRA.
                                 if (!success)
                                 {
                                     String last_error = res.optString("error","");

                                     pubSub.unsubscribe(pubSubRunnable);
                                     throw new Exception(last_error);
                                 }

                                 // reverse_cli and sms open their screens only after the request
                                 // succeeds; IVR has none here, because its screen is already
                                 // open.
                                 if (method.equals("reverse_cli"))
                                 {
                                    UtilsGoToActivity.goToActivityPhoneVerificationMissedCall(context, phoneNumber, normalizedNumber, nextMethod);
                                 }
                                 else if (method.equals("sms"))
                                {
                                    UtilsGoToActivity.goToActivityPhoneVerificationSMS(context, phoneNumber, normalizedNumber, nextMethod);
                                }
                             }
                             return pubSubPromise;
                         }
                     }).fulfill(null);

        return startValidationPromise;
    }
    public Promise confirmValidation(final String code){
        final Promise promise = new Promise();
        final JSONObject retVal = new JSONObject();

        /*
        * If no code is passed or no validation key exists (verification object was not called successfully) then fail
        */
        if((code == null || code.length() == 0) || (validationKey == null))
        {
            UtilsJSON.JSONObjectPut(retVal, "success", false);
            UtilsJSON.JSONObjectPut(retVal,"error", "An error has occurred");
            promise.fulfill(retVal);

            /*
            * A validation request exists for a missed call, so tell the API to hang up the call
            */

            if(validationKey != null && method.equals("reverse_cli") && close_call_for_failed_cli) {
                hangupCall();
            }
        }
        else
        {
            // The pin sent to the service depends on the method; a method outside sms, reverse_cli
            // and ivr fails without calling the service.
            String pin_number ="";
            if(method.equals("reverse_cli") ) {

                UtilsDebug.logD("zzz", "Incoming call received");
                // For reverse_cli the code is the incoming caller's number, and it must match the
                // hash kept from the request before its last four digits are used as the pin. A
                // mismatch may also hang up the call, depending on close_call_for_failed_cli.
                if (!isHashMatching(code)) {
                    UtilsJSON.JSONObjectPut(retVal, "success", false);
                    UtilsJSON.JSONObjectPut(retVal,"error", "An error has occurred");
                    promise.fulfill(retVal);
                    if (close_call_for_failed_cli) {
                        hangupCall();
                    }
                    return promise;
                }
                /*Hang up the call on the client side.*/
                UtilsPhone.HangupCall(this.context);
                /*Extract the last 4 digit of the code and complete the flow.*/
                pin_number = code.substring(code.length() - 4);
            }
            else if(method.equals("sms") || method.equals("ivr"))
            {
                // For sms and ivr the entered code is the pin itself.
                pin_number = code;
            }
            else
            {
                UtilsJSON.JSONObjectPut(retVal, "success", false);
                UtilsJSON.JSONObjectPut(retVal,"error", "An error has occurred");
                promise.fulfill(retVal);
                return promise;
            }

            final String verificationPin = pin_number;

            // Two steps: the service verifies the pin, then, only on success, the app server is
            // asked to confirm as well.
            promise.then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    return confirmCheckMobiRequest(verificationPin);
                }

            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    final JSONObject response = (JSONObject) arg[0];

                    // No response from the service is turned into the same generic failure object.
                    if(response == null){
                        final JSONObject error = new JSONObject();
                        UtilsJSON.JSONObjectPut(error, "success", false);
                        UtilsJSON.JSONObjectPut(error,"error", "An error has occurred");
                        return error;
                    }

                    boolean success = response.optBoolean("success",false);

                    if(success)
                    {
                        // The result is success only when the server status error is 0. A missing
                        // response or status keeps -1, so for example a null response2 yields
                        // success false.
                        JSONObject response2 = DataAccessLayerVerify.getData(true, null, true);

                        int error = -1;
                        if (response2 != null) {
                            JSONObject status = response2.optJSONObject("status");
                            if (status != null) {
                                error = status.optInt("error", -1);
                            }
                        }

                        final JSONObject retVal = UtilsJSON.createJSONObjectFromList("success",error == 0);

                        return retVal;

                    }

                    // A failed service check is passed on with its own error text.
                    return response;
                }
            }).fulfill(null);
        }

        return promise;
    }

    public void release(){
    }

    /**
     * The service's answer is flattened into a JSONObject with success and, on failure, error; the
     * key and pin hash are stored on this instance from inside the callback.
     */
    private Promise startCheckMobiValidationRequest(final String phoneNumber) {
        final Promise promise = new Promise();

        CheckMobiService.getInstance().RequestValidation(GetCurrentValidationType(), phoneNumber, new AsyncResponse(){
            @Override
            public void OnRequestCompleted(int httpStatus, Map<String, Object> result, String error){

                final JSONObject response = new JSONObject();

                // Only HTTP 200 with a body counts as success; anything else is mapped through
                // getValidationServiceError.
                if(httpStatus == 200 && result != null)
                {

                    // String.valueOf turns a missing id into the text "null", so validationKey is
                    // then non-null.
                    final String key = String.valueOf(result.get("id"));
                    final String type = 	String.valueOf(result.get("type"));

                    PhoneValidatorCheckMobi.this.validationKey = key;
                    PhoneValidatorCheckMobi.this.caller_id_hash = String.valueOf(result.get("pin_hash"));
                    UtilsJSON.JSONObjectPut(response, "success", true);
                }
                else
                {
                    final String current_error = getValidationServiceError(result);
                    UtilsJSON.JSONObjectPut(response, "success", false);
                    UtilsJSON.JSONObjectPut(response,"error", current_error);
                }

                promise.fulfill(response);
            }
        });
        return promise;
    }
    private Promise confirmCheckMobiRequest(final String pinNumber) {

        final Promise promise = new Promise();
        // Uses the validationKey kept from the request, together with the validation type for the
        // current method.
        CheckMobiService.getInstance().VerifyPin(this.GetCurrentValidationType(), this.validationKey, pinNumber, new AsyncResponse() {

            public void OnRequestCompleted(int httpStatus, Map<String,Object> result, String error) {

                final JSONObject response = new JSONObject();

                if(httpStatus == 200 && result != null)
                {
                     // The body is expected to carry a Boolean validated, since it is unboxed in
                     // the check below.
                     Boolean validated = 	(Boolean)result.get("validated");

                    UtilsJSON.JSONObjectPut(response, "success", validated);


                    if(validated)
                    {
                        /*Complete the flow here.*/
                        UtilsLocalStorage.setLocalStorageString(context, "identity", "smsCode", Globals.phoneNumber);
                        // The phone number is stored as smsCode in both local storage and Globals;
                        // newUser clears both at the start of each attempt.
                        Globals.smsCode = Globals.phoneNumber;
                    }
                    else
                    {
                        UtilsJSON.JSONObjectPut(response,"error", "An error has occurred");
                    }
                }
                else
                {
                    final String current_error = getValidationServiceError(result);
                    UtilsJSON.JSONObjectPut(response, "success", false);
                    UtilsJSON.JSONObjectPut(response,"error", current_error);
                }

                promise.fulfill(response);
            }


        });

        return promise;
    }
    /**
     * Maps the method string to the service's type; any other string gives null.
     */
    private ValidationType GetCurrentValidationType() {

        ValidationType retVal;

        switch (method)
        {
            case "sms":
            {
                retVal =  ValidationType.SMS;
                break;
            }
            case "reverse_cli":
            {
                retVal = ValidationType.REVERSE_CLI;
                break;
            }
            case "ivr":
            {
                retVal = ValidationType.IVR;
                break;
            }
            default:
            {
                retVal = null;
            }
        }
        return retVal;
    }
    /**
     * Returns a generic "service unavailable" text when the body is null, has no code, or has a
     * code not listed below. The code is read as a Number, so any numeric type in the map works.
     */
    private String getValidationServiceError(Map<String, Object> responseBody) {

        String retVal= "Service unavailable. Please try later.";


        if(responseBody != null) {

            Number errorCode = (Number)responseBody.get("code");
            ErrorCode code = (errorCode != null) ? ErrorCode.get(errorCode.intValue()) : null;

            if (code != null)
            switch (code)
            {
                case ErrorCodeInvalidPhoneNumber:
                    retVal = "Invalid phone number. Please provide the number in E164 format.";
                    break;
                case ErrorCodeInvalidApiKey:
                    retVal = "Invalid API secret key.";
                    break;
                case ErrorCodeInsufficientFunds:
                    retVal = "Insufficient funds. Please recharge your account or subscribe for trial credit";
                    break;
                case ErrorCodeInsufficientCLIValidations:
                    retVal = "No more caller id validations available. upgrade your account";
                    break;
                case ErrorCodeValidationMethodNotAvailableInRegion:
                    retVal = "Validation type not available for this number";
                    break;
                case ErrorCodeInvalidNotificationUrl:
                    retVal = "Invalid notification URL";
                    break;
                case ErrorCodeInvalidEventPayload:
                    retVal = "Invalid event inside payload";
                    break;
            }
        }


        return retVal;
    }
    /**
     * Hashes the last three characters with Utils.createSha and compares the result with the
     * stored pin_hash. For example, "+441234567890" hashes "890". The input needs at least three
     * characters, and a digest error gives false.
     */
    private boolean isHashMatching(String incoming_number) {
        boolean retVal = false;

        try {
            String hashed = Utils.createSha(incoming_number.substring(incoming_number.length() - 3));

                if (hashed.equals(caller_id_hash)) {
                retVal = true;
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return retVal;
    }
    private void hangupCall() {
        /*Hangup based on the preference set i.e either client or server.*/

       if(use_client_hangup)
       {
           UtilsPhone.HangupCall(this.context);
       }
       else {

           // Asks the service to close the call for this validationKey; only 204 counts as done,
           // and any other status is just logged.
           CheckMobiService.getInstance().HangupCall(this.validationKey, new AsyncResponse() {

               public void OnRequestCompleted(int httpStatus, Map<String, Object> responseMap, String error) {
                   if (httpStatus != 204) {
                       UtilsDebug.logD("zzz", "Failed to close call on the server side. body= " + error + " error= " + error);
                   }
               }
           });

       }
    }

    @Override
    public String getValidateId() {
        return validationKey;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    /**
     * Returns the pattern only when the type name contains ":sms"; for example "x:sms" gives
     * SMS_PATTERN and "x:ivr" gives null.
     */
    public String getSMSPattern() {
        return (typeName.indexOf(":sms") > -1) ? SMS_PATTERN : null;
    }

    /**
     * When a reverse_cli message says to continue to the next method, a fixed pin is sent to the
     * service; the returned promise is not used.
     */
    private void checkVerificationTimeout(Object arg) {
        final JSONObject response = (JSONObject) arg;
        if (response != null && response.optBoolean("isContinueNextMethod", false))
        {
            confirmCheckMobiRequest("0000");
        }
    }
}
