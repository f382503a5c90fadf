// Stand-in for the Google Maps Android utility library's GeoJsonPointStyle: how a GeoJSON layer
// shows its points (part of the utility library that draws onto the Play services map renderer,
// which isn't on this machine). Changes apply to the markers the layer has already added.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonPointStyle {

    private final List<Marker> markers = new ArrayList<>();
    private String title = null;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        for (Marker marker : markers) {
            marker.setTitle(title);
        }
    }

    void addMarker(Marker marker) {
        markers.add(marker);
    }
}
