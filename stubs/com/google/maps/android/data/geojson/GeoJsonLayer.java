// Stand-in for the Google Maps Android utility library's GeoJsonLayer: puts the features of a
// GeoJSON document on a map (part of the utility library that draws onto the Play services map
// renderer, which isn't on this machine). Here points become markers and polygons become polygons
// of the GoogleMap stand-in, which keeps them; nothing is drawn.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.data.Feature;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The document may be a FeatureCollection, a single Feature or a bare geometry. Point, MultiPoint,
 * Polygon and MultiPolygon geometries, also inside a GeometryCollection, are put on the map (a
 * polygon by its outer ring); lines are kept as features but not put on the map. The feature click listener is kept; the map stand-in
 * reports taps to the app's own marker and map listeners only.
 */
public class GeoJsonLayer {

    private final GoogleMap map;
    private final List<Feature> features = new ArrayList<>();
    private final List<JSONObject> geometries = new ArrayList<>();
    private final GeoJsonPointStyle defaultPointStyle = new GeoJsonPointStyle();
    private final GeoJsonPolygonStyle defaultPolygonStyle = new GeoJsonPolygonStyle();
    private GeoJsonOnFeatureClickListener onFeatureClickListener = null;
    private boolean isOnMap = false;

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
        this.map = map;
        if (geoJsonFile == null) {
            return;
        }
        String type = geoJsonFile.optString("type");
        if ("FeatureCollection".equals(type)) {
            JSONArray featureArray = geoJsonFile.optJSONArray("features");
            for (int i = 0; featureArray != null && i < featureArray.length(); i++) {
                JSONObject feature = featureArray.optJSONObject(i);
                if (feature != null) {
                    addFeature(feature);
                }
            }
        } else if ("Feature".equals(type)) {
            addFeature(geoJsonFile);
        } else {
            features.add(new Feature(null, new HashMap<String, String>()));
            geometries.add(geoJsonFile);
        }
    }

    private void addFeature(JSONObject feature) {
        Map<String, String> properties = new HashMap<>();
        JSONObject propertiesObject = feature.optJSONObject("properties");
        if (propertiesObject != null) {
            for (Iterator<String> keys = propertiesObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, propertiesObject.isNull(key) ? null : propertiesObject.optString(key));
            }
        }
        String id = feature.isNull("id") ? null : feature.optString("id");
        features.add(new Feature(id, properties));
        geometries.add(feature.optJSONObject("geometry"));
    }

    /**
     * Puts every feature on the map, once.
     */
    public void addLayerToMap() {
        if (isOnMap) {
            return;
        }
        isOnMap = true;
        for (JSONObject geometry : geometries) {
            addGeometry(geometry);
        }
    }

    private void addGeometry(JSONObject geometry) {
        if (geometry == null) {
            return;
        }
        String type = geometry.optString("type");
        JSONArray coordinates = geometry.optJSONArray("coordinates");
        if ("Point".equals(type)) {
            addPoint(coordinates);
        } else if ("MultiPoint".equals(type)) {
            for (int i = 0; coordinates != null && i < coordinates.length(); i++) {
                addPoint(coordinates.optJSONArray(i));
            }
        } else if ("Polygon".equals(type)) {
            addPolygon(coordinates);
        } else if ("MultiPolygon".equals(type)) {
            for (int i = 0; coordinates != null && i < coordinates.length(); i++) {
                addPolygon(coordinates.optJSONArray(i));
            }
        } else if ("GeometryCollection".equals(type)) {
            JSONArray members = geometry.optJSONArray("geometries");
            for (int i = 0; members != null && i < members.length(); i++) {
                addGeometry(members.optJSONObject(i));
            }
        }
    }

    private void addPoint(JSONArray position) {
        if (position == null) {
            return;
        }
        defaultPointStyle.addMarker(map.addMarker(new MarkerOptions()
                .position(toLatLng(position))
                .title(defaultPointStyle.getTitle())));
    }

    private void addPolygon(JSONArray rings) {
        JSONArray outerRing = rings == null ? null : rings.optJSONArray(0);
        if (outerRing == null) {
            return;
        }
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < outerRing.length(); i++) {
            JSONArray position = outerRing.optJSONArray(i);
            if (position != null) {
                points.add(toLatLng(position));
            }
        }
        defaultPolygonStyle.addPolygon(map.addPolygon(new PolygonOptions()
                .addAll(points)
                .strokeColor(defaultPolygonStyle.getStrokeColor())
                .fillColor(defaultPolygonStyle.getFillColor())
                .visible(defaultPolygonStyle.isVisible())));
    }

    /**
     * GeoJSON positions are [longitude, latitude].
     */
    private static LatLng toLatLng(JSONArray position) {
        return new LatLng(position.optDouble(1), position.optDouble(0));
    }

    public void setOnFeatureClickListener(GeoJsonOnFeatureClickListener listener) {
        this.onFeatureClickListener = listener;
    }

    public Iterable<Feature> getFeatures() {
        return new ArrayList<>(features);
    }

    public GeoJsonPointStyle getDefaultPointStyle() {
        return defaultPointStyle;
    }

    public GeoJsonPolygonStyle getDefaultPolygonStyle() {
        return defaultPolygonStyle;
    }

    public interface GeoJsonOnFeatureClickListener {

        void onFeatureClick(Feature feature);
    }
}
