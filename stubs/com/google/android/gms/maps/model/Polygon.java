// Stand-in for Google Maps' Polygon: one polygon on the map (the real Maps SDK draws it through the
// Play services app, which isn't on this machine). Here the polygon keeps its outline and colours;
// nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Created by GoogleMap.addPolygon. remove() takes the polygon out of its map's polygon list.
 */
public final class Polygon {

    private final Collection<Polygon> owner;
    private final List<LatLng> points;
    private volatile int strokeColor;
    private volatile int fillColor;
    private volatile boolean visible;

    /**
     * Stand-in plumbing: a polygon made from the options and listed in owner, which is the map's
     * collection of polygons.
     */
    public Polygon(PolygonOptions options, Collection<Polygon> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.visible = options.isVisible();
        owner.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
