// Stand-in for Google Play services' GooglePlayServicesUtil: the older static form of the
// availability check (the real one checks the installed Play services app, which isn't on this
// machine).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Same answer as GoogleApiAvailability.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
