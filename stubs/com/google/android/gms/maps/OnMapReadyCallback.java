// Stand-in for Google Maps' OnMapReadyCallback: receives the GoogleMap of a MapView (the real map is
// rendered through the Play services app, which isn't on this machine).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
