// Stand-in for Google Maps' CameraPosition: where the map camera looks and how far it is zoomed (the
// real Maps SDK renders through the Play services app, which isn't on this machine). GoogleMap keeps
// the camera the app moves.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
