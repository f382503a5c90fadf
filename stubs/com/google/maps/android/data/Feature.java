// Stand-in for the Google Maps Android utility library's Feature: one feature of a data layer such as
// GeoJSON (part of the utility library that draws onto the Play services map renderer, which isn't
// on this machine).
package com.google.maps.android.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The feature's id (null when it has none) and its properties as text.
 */
public class Feature {

    private final String id;
    private final Map<String, String> properties;

    public Feature(String id, Map<String, String> properties) {
        this.id = id;
        this.properties = new HashMap<>(properties);
    }

    public String getId() {
        return id;
    }

    public String getProperty(String property) {
        return properties.get(property);
    }
}
