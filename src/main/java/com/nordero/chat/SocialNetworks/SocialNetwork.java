/*
 * Defines the contract that login providers implement: connection check, login, logout and profile
 * fetch, each reporting through listener interfaces. Its public listener fields are set by
 * subclasses when each call starts and are read in their callbacks. Static helpers route activity
 * results to the matching provider by request code and map between display names and
 * SocialNetworkType values.
 */
package com.nordero.chat.SocialNetworks;

import android.content.Context;
import android.content.Intent;

import com.nordero.chat.SocialNetworks.SocialNetworkFactory.SocialNetworkType;
import com.nordero.chat.Utils.Utils;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

public abstract class SocialNetwork {

    public enum SocialRequestCodes {
        GOOGLE_SIGN_IN(0),
        /**
         * Taken from the SDK's login request-code offset, so it equals the request code the
         * Facebook login activity returns with.
         */
        FACEBOOK_SIGN_IN(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());

        private int type;

        private SocialRequestCodes(int socialRequestCode) {
            type = socialRequestCode;
        }

        public int getNumericType() {
            return type;
        }
    }

    public interface OnActionListener {
        void onSuccess();

        void onFailure();
    }

    public interface OnDataReadyListener {
        void onDataReady();
    }

    /**
     * Provider callbacks read these fields, so each new call overwrites the listener that earlier
     * pending callbacks will notify.
     */
    public OnActionListener onConnectListener = null;
    public OnActionListener onLoginListener = null;
    public OnActionListener onActionListener = null;
    public OnDataReadyListener onDataReadyListener = null;

    /**
     * Dispatches activity results by request code and starts the first-launch timer for each one
     * it handles. Other codes are ignored.
     */
    public static void handleOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == SocialRequestCodes.GOOGLE_SIGN_IN.getNumericType()) {
            // The timer starts before the result is forwarded to the provider.
            Utils.startLaunchTimer(Utils.TIMER_STATUS_FIRST_LAUNCH);
            GooglePlus.getInstance(context).handleOnActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SocialRequestCodes.FACEBOOK_SIGN_IN.getNumericType()) {
            Utils.startLaunchTimer(Utils.TIMER_STATUS_FIRST_LAUNCH);
            Facebook.getInstance(context).handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Matching is exact and case-sensitive; any other name, such as "facebook", falls back to
     * FACEBOOK, and a null name throws NullPointerException.
     */
    public static SocialNetworkType getTypeBySocialName(String socialName) {
        SocialNetworkType sn = SocialNetworkType.FACEBOOK;

        if (socialName.equals("Facebook")) {
            sn = SocialNetworkType.FACEBOOK;
        } else if (socialName.equals("Google Plus")) {
            sn = SocialNetworkType.GOOGLEPLUS;
        }

        return sn;
    }

    public static String getSocialNameByType(SocialNetworkType socialNetworkType) {
        String socialName = null;
        // CONTACTS and NORDERO map to null; a null type throws NullPointerException at the switch.
        switch (socialNetworkType) {
            case FACEBOOK:
                socialName = "Facebook";
                break;
            case GOOGLEPLUS:
                socialName = "GooglePlus";
                break;
            default:
                break;
        }

        return socialName;
    }

    public abstract void isConnected(OnActionListener actionListener);

    public abstract void showLogin(OnActionListener actionListener);

    public abstract void logout(Context context);

    /**
     * The shown implementations add fields to data in place and then call onDataReady.
     */
    public abstract void getData(final JSONObject data, final OnDataReadyListener onDataReadyListener);
}
