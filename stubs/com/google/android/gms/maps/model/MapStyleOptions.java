// Stand-in for Google Maps' MapStyleOptions: a JSON map style (the real Maps SDK applies it when it
// draws through the Play services app, which isn't on this machine). Here GoogleMap checks and keeps
// it.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /**
     * Stand-in plumbing: the style as given.
     */
    public String getJson() {
        return json;
    }
}
