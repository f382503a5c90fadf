package com.lannorex.guggysdk.dataaccess;

/**
 * One animated result in its GIF and MP4 forms, with a still thumbnail; each getter returns null
 * if its field was never set.
 */
public class AnimatedMediaResult {
    GifResult gif;
    MP4Result mp4;
    ThumbnailResult thumbnail;

    public GifResult getGif() {
        return gif;
    }

    public MP4Result getMp4() {
        return mp4;
    }

    public ThumbnailResult getThumbnail() {
        return thumbnail;
    }
}
