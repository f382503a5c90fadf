package com.lannorex.guggysdk.dataaccess;

/**
 * Single-frame still of an animated result; getOriginal returns null if it was never set.
 */
public class ThumbnailResult {
    MediaContainer original;

    public MediaContainer getOriginal() {
        return original;
    }
}
