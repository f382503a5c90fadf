// Stand-in for Google Play services' LocationServices: entry point of the fused location provider
// (the real provider runs in the Play services app, which isn't on this machine). Here the position
// is set through system properties, see FusedLocationProviderApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
