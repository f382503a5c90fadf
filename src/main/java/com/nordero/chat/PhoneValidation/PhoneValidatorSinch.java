/*
 * Verifies a phone number with the Sinch verification SDK, by SMS code or by flash call for
 * reverse_cli. startValidation initiates the SDK on the UI thread and waits for the init callback.
 * It then opens the matching screen and waits on that screen's PubSub channel. confirmValidation
 * passes the entered code to the SDK, or reuses a result the SDK already reported, then checks
 * with the server. The CustomVerificationListener callbacks share state with the outer class
 * through verifiedStatus, mVerification and sinchVerificationListenerPromise.
 */
package com.nordero.chat.PhoneValidation;

import android.content.Context;

import com.nordero.chat.Activities.ActivityPhoneVerificationMissedCall;
import com.nordero.chat.Activities.ActivityPhoneVerificationSMS;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerVerify;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.sinch.verification.CodeInterceptionException;
import com.sinch.verification.Config;
import com.sinch.verification.InitiationResult;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import org.acra.ACRA;
import org.json.JSONObject;

public class PhoneValidatorSinch implements PhoneValidator {
    private static final String TAG = "PhoneValidatorSinch";
    private static final String APPLICATION_KEY = "YOUR_SINCH_APPLICATION_KEY";
    private Context context;
    private String method;
    private String typeName;
    /**
     * Set by startSinchInitRequest on the UI thread. It must be set before confirmValidation calls
     * verify, so startValidation has to run first.
     */
    private Verification mVerification;
    public static final String SMS_PATTERN = null;
    /**
     * Non-null only while confirmValidation waits for an SDK verify callback. When it is null,
     * callbacks go straight to the open verification screen instead.
     */
    Promise sinchVerificationListenerPromise;
    /**
     * -1 means no SDK outcome yet, 1 means verified and 0 means failed. The listener sets it, and
     * confirmValidation reads it and then resets it to -1.
     */
    private int verifiedStatus;

    public PhoneValidatorSinch(Context context, String method, String typeName){
        this.context = context;
        this.method = method;
        this.typeName = typeName;
        this.mVerification = null;
    }

    public String getTypeName() {
        return this.typeName;
    }

    @Override
    public Promise startValidation(final String fullNumber, final String normalizedNumber, final String nextMethodType) {
        final Promise startValidationPromise = new Promise();
        // Clears state from any earlier attempt so that old results are not reused.
        sinchVerificationListenerPromise = null;
        verifiedStatus = -1;

        final Promise pubSubPromise = new Promise();
        final PubSub pubSub = PhoneValidatorFactory.getPubSubForMethod(getTypeName());
        // One-shot listener: it fulfills pubSubPromise with the first value the screen publishes
        // and then unsubscribes itself.
        final PubSubRunnable pubSubRunnable = new PubSubRunnable() {
            @Override
            public void run(Object arg) {
                pubSubPromise.fulfill(arg);
                pubSub.unsubscribe(this);
            }
        };
        startValidationPromise.then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // Subscribes before init, so the runnable is in place when the screen opens. Each
                // failure path below unsubscribes it again.
                pubSub.subscribe(pubSubRunnable);
                // For any method other than sms or reverse_cli this returns null, and the next
                // step treats null as a failure.
                if (method.equals("sms") || method.equals("reverse_cli")){
                    return startSinchInitRequest(normalizedNumber);
                }
                return null;
            }
        })
        .then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // arg[0] is the init result from the listener, {success:true} or
                // {success:false,error:...}.
                JSONObject sinchInitResponse = (JSONObject) arg[0];
                if (sinchInitResponse == null) {
                    pubSub.unsubscribe(pubSubRunnable);
                    throw new Exception("error");
                }
                else {
                    boolean isSuccess = UtilsJSON.JSONObjectOptBoolean(sinchInitResponse, false, "success");
                    // A failed init rejects the chain with the SDK's message, and no screen is
                    // opened.
                    if (!isSuccess) {
                        pubSub.unsubscribe(pubSubRunnable);
                        String error = sinchInitResponse.optString("error", "");
                        throw new Exception(error);
                    } else {
                        if (method.equals("sms")) {
                            UtilsGoToActivity.goToActivityPhoneVerificationSMS(context, fullNumber, normalizedNumber, nextMethodType);
                        } else if (method.equals("reverse_cli")) {
                            UtilsGoToActivity.goToActivityPhoneVerificationMissedCall(context, fullNumber, normalizedNumber, nextMethodType);
                        }
                    }
                }
                // Hands back the screen's promise, so the chain ends with whatever the
                // verification screen publishes.
                return pubSubPromise;
            }
        }).fulfill(null);

        return startValidationPromise;
    }

    /**
     * Confirms in two steps: get an SDK outcome, then ask the server.
     */
    @Override
    public Promise confirmValidation(final String code) {
        final Promise confirmPromise = new Promise();
        confirmPromise.then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // The SDK may already have reported, for example after intercepting the SMS or the
                // flash call. Then the cached result is used and verify is not called. For
                // example, verifiedStatus 1 gives {success:true}.
                if (verifiedStatus > -1) {
                    JSONObject temp = new JSONObject();
                    UtilsJSON.JSONObjectPut(temp, "success", verifiedStatus == 1);
                    return temp;
                }
                // Created before verify, so the listener finds it and fulfills it rather than
                // pushing to the screen.
                sinchVerificationListenerPromise = new Promise();
                mVerification.verify(code);
                return sinchVerificationListenerPromise;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                JSONObject sinchVerificationResponse = (JSONObject) arg[0];
                // Reset so that the next confirm waits for a new SDK outcome.
                verifiedStatus = -1;
                if(sinchVerificationResponse == null){
                    sinchVerificationResponse = new JSONObject();
                    UtilsJSON.JSONObjectPut(sinchVerificationResponse, "success", false);
                    UtilsJSON.JSONObjectPut(sinchVerificationResponse, "error", "An error has occurred");
                } else {
                    boolean success = sinchVerificationResponse.optBoolean("success", false);
                    // The server is asked only after the SDK reports success. The result is
                    // {success:true} only when status.error is 0, and a null reply or a missing
                    // status gives false.
                    if(success){
                        JSONObject response = DataAccessLayerVerify.getData(true, null, true);
                        int error = -1;
                        if(response != null){
                            JSONObject statusJSON = response.optJSONObject("status");
                            if(statusJSON != null) {
                                error = statusJSON.optInt("error", -1);
                            }
                        }
                        sinchVerificationResponse = UtilsJSON.createJSONObjectFromList("success", (error == 0));
                    }
                }
                return sinchVerificationResponse;
            }
        }).fulfill(null);

        return confirmPromise;
    }

    @Override
    public void release(){
        return;
    }

    @Override
    public String getValidateId(){
        return "";
    }

    /**
     * SMS_PATTERN is null here, so this always returns null.
     */
    @Override
    public String getSMSPattern() {
        String result = null;
        if (typeName.indexOf(":sms") > -1 && SMS_PATTERN != null) {
            result = SMS_PATTERN;
        }
        return result;
    }

    /**
     * Returns the listener's init promise. onInitiated or onInitiationFailed fulfills it once the
     * SDK answers.
     */
    private Promise startSinchInitRequest(final String fullPhoneNumber) {
        final CustomVerificationListener verificationListener = new CustomVerificationListener();
        final Promise initPromise = verificationListener.getSinchInitListenerPromise();
        // The SDK objects are built and initiated on the UI thread, and the promise is returned
        // without waiting for that.
        Utils.runOnUiThread(this.context, new Runnable() {
            @Override
            public void run() {
                Config config = SinchVerification.config().applicationKey(APPLICATION_KEY).context(ChatMahal.getInstance().getApplicationContext()).build();
                if (method.equals("sms")){
                    mVerification = SinchVerification.createSmsVerification(config, fullPhoneNumber, verificationListener);
                } else if (method.equals("reverse_cli")){
                    mVerification = SinchVerification.createFlashCallVerification(config, fullPhoneNumber, verificationListener);
                }
                mVerification.initiate();
            }
        });
        return initPromise;
    }

    /**
     * Inner class, so its callbacks update the outer validator's verifiedStatus and read
     * sinchVerificationListenerPromise.
     */
    class CustomVerificationListener implements VerificationListener {
        Promise sinchInitListenerPromise;

        CustomVerificationListener() {
            this.sinchInitListenerPromise = new Promise();
        }

        @Override
        public void onInitiated(InitiationResult result) {
            UtilsDebug.logD(TAG, "Initialized!");
            JSONObject temp = new JSONObject();
            UtilsJSON.JSONObjectPut(temp, "success", true);
            this.sinchInitListenerPromise.fulfill(temp);
        }

        @Override
        public void onInitiationFailed(Exception e) {
            String errorMsg = "general error";
            if (e != null) {
                errorMsg = e.getMessage();
            }
            UtilsDebug.logD(TAG, "Verification initialization failed: " + errorMsg);
            JSONObject temp = new JSONObject();
            UtilsJSON.JSONObjectPut(temp, "success", false);
            UtilsJSON.JSONObjectPut(temp, "error", errorMsg);
            this.sinchInitListenerPromise.fulfill(temp);

            reportSinchConnectionErrors(errorMsg);
        }

        @Override
        public void onVerified() {
            UtilsDebug.logD(TAG, "Verified!");
            verifiedStatus = 1;
            onVerificationResponse(true);
        }

        @Override
        public void onVerificationFailed(Exception e) {
            UtilsDebug.logD(TAG, "Verification failed: " + e.getMessage());
            // A CodeInterceptionException does not change verifiedStatus and does not notify
            // anyone, so the attempt stays open for a code entered by hand.
            if (!(e instanceof CodeInterceptionException)) {
                verifiedStatus = 0;
                onVerificationResponse(false);
            }
        }

        /**
         * Passes an SDK outcome to whoever waits for it. If confirmValidation is waiting, it
         * fulfills that promise. Otherwise it pushes the number to the open SMS screen, or failing
         * that to the missed-call screen.
         */
        private void onVerificationResponse(boolean success) {
            if (success) {
                // on success the phone number is stored as the verification code
                UtilsLocalStorage.setLocalStorageString(context, "identity", "smsCode", Globals.phoneNumber);
                Globals.smsCode = Globals.phoneNumber;
            }
            // No confirm is in progress. The number goes to the open SMS screen first, else to the
            // missed-call screen, whatever the outcome.
            if (sinchVerificationListenerPromise == null) {
                if (ActivityPhoneVerificationSMS.instance != null) {
                    ActivityPhoneVerificationSMS.instance.setVerificationCode(Globals.phoneNumber, true);
                } else if (ActivityPhoneVerificationMissedCall.instance != null) {
                    ActivityPhoneVerificationMissedCall.instance.setVerification(Globals.phoneNumber);
                }
                return;
            }
            // Fulfills only once, so a second callback for the same confirm is ignored.
            if (sinchVerificationListenerPromise.getState() == Promise.State.UNFULFILLED) {
                JSONObject verificationResponse = new JSONObject();
                UtilsJSON.JSONObjectPut(verificationResponse, "success", success);
                sinchVerificationListenerPromise.fulfill(verificationResponse);
            }
        }

        public Promise getSinchInitListenerPromise() {
            return this.sinchInitListenerPromise;
        }

        /**
         * Sends a silent ACRA report whose message is JSON with the phone number, user id, ad id
         * and SDK error. It does not affect the init promise, which is already fulfilled.
         */
        private void reportSinchConnectionErrors(String errorMsg) {
            JSONObject errors = new JSONObject();
            UtilsJSON.JSONObjectPut(errors, "message", "Sinch initiation errors");
            UtilsJSON.JSONObjectPut(errors, "phoneNumber", Utils.getPhoneNumber());
            UtilsJSON.JSONObjectPut(errors, "userId", Utils.getUserId());
            UtilsJSON.JSONObjectPut(errors, "adId", Utils.getAdId());
            UtilsJSON.JSONObjectPut(errors, "error", errorMsg);
            ACRA.getErrorReporter().handleSilentException(new Exception(errors.toString()));
        }
    }
}
