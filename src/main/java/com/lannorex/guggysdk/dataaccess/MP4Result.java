/*
 * Holds the original and preview MediaContainer variants of one MP4 result behind plain getters.
 */
package com.lannorex.guggysdk.dataaccess;

public class MP4Result {
    MediaContainer original;
    MediaContainer preview;

    public MediaContainer getOriginal() {
        return original;
    }

    public MediaContainer getPreview() {
        return preview;
    }
}
