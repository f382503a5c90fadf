/*
 * Registers a new user's phone number and runs the validation method that the server picks, moving
 * on to further methods until one succeeds or the flow stops. Each attempt asks
 * DataAccessLayerUserNew for a candidate and a method, passing along the method that last failed
 * for this number. It then builds a validator through PhoneValidatorFactory and chains its
 * startValidation result. On success it opens the create-user screen and reports how long the
 * whole flow took. On failure it records the method and, when the result asks to continue, calls
 * itself again with the same promise, while static fields keep the failure map and the timing
 * across calls.
 */
package com.nordero.chat.PhoneValidation;

import android.content.Context;

import com.nordero.chat.DataAccessLayer.DataAccessLayerUserNew;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

import org.acra.ACRA;
import org.json.JSONObject;

public class PhoneValidationNewUser {
    /**
     * Maps each normalized number to the method that last failed for it. Each number has one
     * entry, which the next failure overwrites. The map is created on first use and is never
     * cleared here.
     */
    private static JSONObject lastFailedValidationMethod;

    /**
     * Start time of the whole flow in milliseconds, with -1 meaning no flow is running. It is set
     * only on the first attempt, so retries keep the original start, and it goes back to -1 only
     * on success.
     */
    static  private long validationTimeStart = -1;
    static  private long validationTimeEnd = -1;

    public PhoneValidationNewUser()
    {

    }

    /**
     * mainPromise is null on the first call and the caller's promise on retries. The caller
     * therefore holds a single promise, which is fulfilled by whichever attempt ends the flow.
     * That value is null when the server gives no response, the server response when its status
     * has an error, an error-190 status when no validator exists, and otherwise the validator's
     * result.
     */
    public static Promise newUser(final  Context context, final Promise mainPromise,final String phoneNumber,final String normalizedNumber) {
        final Promise returnPromise = mainPromise != null ? mainPromise : new Promise();


        // Clears any code left by an earlier attempt; PhoneValidatorCheckMobi sets it again only
        // when a pin is validated.
        Globals.smsCode = "";
        UtilsLocalStorage.removeLocalStorage(context, "identity", "smsCode");

        if(validationTimeStart == -1)
            validationTimeStart = System.currentTimeMillis();

        JSONObject response = DataAccessLayerUserNew.getData(context, normalizedNumber,getLastFailedValidation(normalizedNumber), false);

        // With no server response the flow ends with null and no validator is started.
        if (response == null) {
            returnPromise.fulfill(null);
        }
        else {

            JSONObject status = response.optJSONObject("status");

            int error = status.optInt("error", 0);

            // A positive status error is handed back as is, without recording a failed method.
            if(error > 0)
            {
                returnPromise.fulfill(response);
            }
            else {

                Utils.sendReferrer(context);

                // Candidate id and number are stored in globals and local storage before
                // validation starts.
                final String candidateId = response.optString("candidateId");
                Globals.candidateId = candidateId;
                UtilsLocalStorage.setLocalStorageString(context, "identity", "candidateId", candidateId);
                UtilsLocalStorage.setLocalStorageString(context, "identity", "phoneNumber", normalizedNumber);
                Globals.phoneNumber = normalizedNumber;
                ACRA.getErrorReporter().putCustomData("phoneNumber", Globals.phoneNumber);
                final String phoneValidationMethod = response.optString("phoneValidation", "");

                final String nextMethod = response.optString("nextMethod", "");

                final PhoneValidator validator = PhoneValidatorFactory.create(context, phoneValidationMethod);

                if (validator == null) {

                    // An empty method is recorded, so the next request for this number still
                    // reports a failure.
                    addLastFailedValidation(normalizedNumber, "");



                    JSONObject status2 = UtilsJSON.createJSONObjectFromList("error", 190);
                    JSONObject ret = UtilsJSON.createJSONObjectFromList("status", status2);

                    returnPromise.fulfill(ret);
                } else {

                    // Local promise used only as a trigger: the fulfill(null) at the end of the
                    // chain starts startValidation.
                    Promise promise = new Promise();

                    promise.then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            return validator.startValidation(phoneNumber, normalizedNumber, nextMethod);
                        }
                    }).then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            JSONObject response = (JSONObject) arg[0];

                            // A missing isSuccess counts as a failure.
                            Boolean isSuccess = UtilsJSON.JSONObjectOptBoolean(response, false, "isSuccess");

                            if (isSuccess) {

                                UtilsGoToActivity.goToActivityPhoneVerificationCreateUser(context);
                                returnPromise.fulfill(response);

                                // Example: start 10000 and end 55000 give 45000 ms, which is sent
                                // to both tracking calls.
                                validationTimeEnd = System.currentTimeMillis();

                                UtilsTracking.sendGATiming(context, "PhoneValidation", (validationTimeEnd-validationTimeStart), "WholeFlow", "");
                                UtilsTracking.sendDBEvent("PhoneValidation","WholeFlow", UtilsJSON.createJSONObjectFromList("time",validationTimeEnd-validationTimeStart,"phoneNumber",normalizedNumber));
                                validationTimeStart = -1;


                            } else {
                                // Records the failed method, so the retry's getData call passes it
                                // to the server.
                                addLastFailedValidation(normalizedNumber, phoneValidationMethod);

                                // A null result, or isContinueNextMethod set to true, starts
                                // another attempt that shares returnPromise; the recursive call's
                                // return value is not needed.
                                if (response == null || response.getBoolean("isContinueNextMethod"))
                                    newUser(context, returnPromise, phoneNumber, normalizedNumber);
                                else
                                    returnPromise.fulfill(response);
                            }

                            return null;
                        }
                    }).onReject(new PromiseRunnableReject() {
                        @Override
                        public void run(Exception error) {

                            JSONObject response = null;

                            // A "canceled" error, as thrown by the IVR step in
                            // PhoneValidatorCheckMobi, ends the flow with isSuccess false and
                            // records no failure. Any other error is recorded, reported silently
                            // to ACRA, and ends the flow with null.
                            if ("canceled".equals(error.getMessage())) {
                                response = UtilsJSON.createJSONObjectFromList("isSuccess", false);
                            } else {

                                addLastFailedValidation(normalizedNumber, phoneValidationMethod);

                                JSONObject acraData = new JSONObject();

                                UtilsJSON.JSONObjectPut(acraData, "validationMethod", phoneValidationMethod);
                                UtilsJSON.JSONObjectPut(acraData, "error", String.valueOf(error.getMessage()));
                                UtilsJSON.JSONObjectPut(acraData, "phoneNumber", normalizedNumber);

                                ACRA.getErrorReporter().handleSilentException(new Exception(acraData.toString()));
                            }


                            returnPromise.fulfill(response);
                        }
                    }).fulfill(null);
                }
            }
        }

        return returnPromise;
    }
    /**
     * Returns null when the map does not exist yet or holds no entry for the number.
     */
    private static String getLastFailedValidation(final String normalizedNumber) {
        if (lastFailedValidationMethod != null)
            return lastFailedValidationMethod.optString(normalizedNumber, null);
        return null;
    }

    private static void addLastFailedValidation(final String normalizedNumber, final String method) {
        if (lastFailedValidationMethod == null)
            lastFailedValidationMethod = new JSONObject();
        UtilsJSON.JSONObjectPut(lastFailedValidationMethod, normalizedNumber, method);
    }
}
