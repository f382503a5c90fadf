/*
 * Verifies a phone number through Sila, either by SMS code or by a "delayed" mode. In sms mode
 * startValidation opens the SMS screen and waits on that screen's PubSub channel.
 * confirmValidation then saves the entered code and asks the server through DataAccessLayerVerify.
 * In delayed mode startValidation succeeds at once and confirmValidation returns null. release and
 * getValidateId do nothing.
 */
package com.nordero.chat.PhoneValidation;

import android.content.Context;

import com.nordero.chat.DataAccessLayer.DataAccessLayerVerify;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONObject;

public class PhoneValidatorSila implements PhoneValidator {

    private Context context;
    private String method;
    private String typeName;
    /**
     * Text the SMS screen may match in an incoming message, returned by getSMSPattern.
     */
    private static final String SMS_PATTERN = "Sila verification code:";

    public PhoneValidatorSila(Context context, String method, String typeName){
        this.context = context;
        this.method = method;
        this.typeName = typeName;
    }

    public String getTypeName() {
        return this.typeName;
    }

    /**
     * Returns a promise for what the SMS screen publishes, an immediately fulfilled
     * {isSuccess:true,isDelayed:true} for delayed, or null for any other method.
     */
    @Override
    public Promise startValidation(final String fullNumber, final String normalizedNumber, final String nextMethodType){
        Promise startValidationPromise = null;

        if (this.method.equals("sms")){
            final Promise pubSubPromise = new Promise();
            final PubSub pubSub = PhoneValidatorFactory.getPubSubForMethod(this.getTypeName());
            // One-shot listener: it passes the first published value to the promise and then
            // unsubscribes itself, so later publishes are ignored.
            PubSubRunnable pubSubRunnable = new PubSubRunnable() {
                @Override
                public void run(Object arg) {
                    pubSubPromise.fulfill(arg);
                    pubSub.unsubscribe(this);
                }
            };
            // Subscribes before the activity is opened, so a result published by the screen right
            // away is not missed.
            pubSub.subscribe(pubSubRunnable);
            UtilsGoToActivity.goToActivityPhoneVerificationSMS(this.context, fullNumber, normalizedNumber, nextMethodType);

            startValidationPromise = pubSubPromise;
        }
        else if(this.method.equals("delayed")){
            Promise _promise = new Promise();
            JSONObject json = new JSONObject();
            UtilsJSON.JSONObjectPut(json, "isSuccess", true);
            UtilsJSON.JSONObjectPut(json, "isDelayed", true);
            _promise.fulfill(json);

            startValidationPromise = _promise;
        }
        return startValidationPromise;
    }

    /**
     * Only sms mode confirms anything; other methods get null.
     */
    @Override
    public Promise confirmValidation(final String code) {
        Promise confirmPromise = null;

        if (this.method.equals("sms")) {
            // The code is saved to local storage and Globals before the server check in the then
            // step runs.
            UtilsLocalStorage.setLocalStorageString(context, "identity", "smsCode", code);
            Globals.smsCode = code;

            Promise _promise = new Promise();
            confirmPromise = _promise;

            // The server answer becomes {success:true} only when status.error is 0. For example, a
            // reply with status.error 0 gives success true. A null reply or a missing status keeps
            // error at -1 and gives success false.
            _promise.then(new PromiseRunnableThen(){
                @Override
                public Object run(Object[] arg) throws Exception {

                    JSONObject response = DataAccessLayerVerify.getData(true, null, true);

                    int error = -1;

                    if(response != null){
                        JSONObject statusJSON = response.optJSONObject("status");
                        if(statusJSON != null) {
                            error = statusJSON.optInt("error", -1);
                        }
                    }

                    response = UtilsJSON.createJSONObjectFromList("success", (error == 0));

                    return response;
                }
            }).fulfill(null);
        }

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
     * Returns SMS_PATTERN for "sila:sms" and null for "sila:delayed", because only the first
     * contains ":sms".
     */
    @Override
    public String getSMSPattern(){
        String result = null;
        if (typeName.indexOf(":sms") > -1 && SMS_PATTERN != null) {
            result = SMS_PATTERN;
        }
        return result;
    }
}
