// Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient
// and the availability codes (the real one is reported by the Play services app, which isn't on
// this machine).
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.IntentSender;

/**
 * An error code, 0 being success. A local connection fails with SIGN_IN_REQUIRED when the device
 * has no account, or after the client's account was cleared: then its resolution is the account
 * picker.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;
    private final Runnable onAccountPicked;

    public ConnectionResult(int statusCode) {
        this(statusCode, null);
    }

    /** A result whose resolution picks an account; onAccountPicked lets the next connect sign in. */
    public ConnectionResult(int statusCode, Runnable onAccountPicked) {
        this.statusCode = statusCode;
        this.onAccountPicked = onAccountPicked;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return onAccountPicked != null;
    }

    /**
     * Starts the system account picker for the activity's result. As Play services' own picker
     * does, the choice is kept for the client: its next connect signs the local account in.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (onAccountPicked != null) {
            onAccountPicked.run();
            activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null), requestCode);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
