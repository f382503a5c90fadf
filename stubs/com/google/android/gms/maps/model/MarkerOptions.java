// Stand-in for Google Maps' MarkerOptions: how a new marker looks and where it stands (the real Maps
// SDK draws it through the Play services app, which isn't on this machine).
package com.google.android.gms.maps.model;

/**
 * A null icon means the default pin.
 */
public final class MarkerOptions {

    private LatLng position = null;
    private String title = null;
    private BitmapDescriptor icon = null;
    private float zIndex = 0;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    LatLng getPosition() {
        return position;
    }

    String getTitle() {
        return title;
    }

    BitmapDescriptor getIcon() {
        return icon;
    }

    float getZIndex() {
        return zIndex;
    }
}
