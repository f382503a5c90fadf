// Stand-in for Google Maps' Marker: one marker on the map (the real Maps SDK draws it through the
// Play services app, which isn't on this machine). Here the marker keeps what the app sets, and
// GoogleMap uses it for taps; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Created by GoogleMap.addMarker. remove() takes the marker out of its map's marker list.
 */
public final class Marker {

    private final Collection<Marker> owner;
    private volatile LatLng position;
    private volatile String title;
    private volatile BitmapDescriptor icon;
    private volatile float zIndex;
    private volatile float alpha = 1.0f;
    private volatile boolean visible = true;
    private volatile Object tag = null;

    /**
     * Stand-in plumbing: a marker made from the options and listed in owner, which is the map's
     * collection of markers.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.zIndex = options.getZIndex();
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null means the default pin.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Takes the marker off the map. Removing it twice does nothing more.
     */
    public void remove() {
        owner.remove(this);
    }
}
