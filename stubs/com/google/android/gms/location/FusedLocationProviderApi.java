// Stand-in for Google Play services' FusedLocationProviderApi: answers the device position (the
// real one fuses GPS, Wi-Fi and cell data inside the Play services app, which isn't on this
// machine). Here the position comes from the system properties "stub.location.lat" and
// "stub.location.lng".
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public static final String PROPERTY_LATITUDE = "stub.location.lat";
    public static final String PROPERTY_LONGITUDE = "stub.location.lng";

    private static final String DEFAULT_LATITUDE = "32.08";
    private static final String DEFAULT_LONGITUDE = "34.78";

    /**
     * A fresh fix at the configured position, stamped with the current time, from the "fused"
     * provider.
     */
    public Location getLastLocation(GoogleApiClient client) {
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(System.getProperty(PROPERTY_LATITUDE, DEFAULT_LATITUDE)));
        location.setLongitude(Double.parseDouble(System.getProperty(PROPERTY_LONGITUDE, DEFAULT_LONGITUDE)));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
