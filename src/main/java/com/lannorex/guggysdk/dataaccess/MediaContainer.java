/*
 * Holds one media variant, a plain URL, a secure URL and its Dimensions, each read through a
 * getter.
 */
package com.lannorex.guggysdk.dataaccess;

public class MediaContainer {
    String url;
    String secureUrl;
    Dimensions dimensions;

    public String getUrl() {
        return url;
    }

    public String getSecureUrl() {
        return secureUrl;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }
}
