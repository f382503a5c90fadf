// Stand-in for Google Maps' PolygonOptions: outline and colours of a new polygon (the real Maps SDK
// draws it through the Play services app, which isn't on this machine). The GeoJSON layer stand-in
// adds its polygons with it.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    private int strokeColor = Color.BLACK;
    private int fillColor = Color.TRANSPARENT;
    private boolean visible = true;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    List<LatLng> getPoints() {
        return points;
    }

    int getStrokeColor() {
        return strokeColor;
    }

    int getFillColor() {
        return fillColor;
    }

    boolean isVisible() {
        return visible;
    }
}
