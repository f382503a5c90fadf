/*
 * Holds the original, low-quality and preview MediaContainer variants of one GIF result behind
 * plain getters.
 */
package com.lannorex.guggysdk.dataaccess;

public class GifResult {
    MediaContainer original;
    MediaContainer lowQuality;
    MediaContainer preview;

    public MediaContainer getOriginal() {
        return original;
    }

    public MediaContainer getLowQuality() {
        return lowQuality;
    }

    public MediaContainer getPreview() {
        return preview;
    }
}
