// Stand-in for Google Maps' VisibleRegion: the corners of the area the map view shows (the real Maps
// SDK renders through the Play services app, which isn't on this machine). Here Projection works
// them out from the camera and the size of the MapView.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /**
     * Bottom-left corner of the view.
     */
    public final LatLng nearLeft;

    /**
     * Top-right corner of the view.
     */
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
    }

    @Override
    public String toString() {
        return "VisibleRegion{nearLeft=" + nearLeft + ", farRight=" + farRight + "}";
    }
}
