// Stand-in for the Google Maps Android utility library's GeoJsonPolygonStyle: how a GeoJSON layer
// shows its polygons (part of the utility library that draws onto the Play services map renderer,
// which isn't on this machine). Changes apply to the polygons the layer has already added.
package com.google.maps.android.data.geojson;

import android.graphics.Color;

import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts visible, with a black outline and no fill.
 */
public class GeoJsonPolygonStyle {

    private final List<Polygon> polygons = new ArrayList<>();
    private boolean visible = true;
    private int strokeColor = Color.BLACK;
    private int fillColor = Color.TRANSPARENT;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        for (Polygon polygon : polygons) {
            polygon.setVisible(visible);
        }
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        for (Polygon polygon : polygons) {
            polygon.setStrokeColor(strokeColor);
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        for (Polygon polygon : polygons) {
            polygon.setFillColor(fillColor);
        }
    }

    void addPolygon(Polygon polygon) {
        polygons.add(polygon);
    }
}
