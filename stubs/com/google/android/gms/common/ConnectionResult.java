// Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient
// and the availability codes (the real one is reported by the Play services app, which isn't on
// this machine).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * An error code, 0 being success. Local connections never fail, so no result here carries a
 * resolution screen for the user.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    /**
     * False: a resolution would be a screen of the Play services app.
     */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Would start the resolution screen; as hasResolution says, there is none, so nothing starts
     * and no activity result follows.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
