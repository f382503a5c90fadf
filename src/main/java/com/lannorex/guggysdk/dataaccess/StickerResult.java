package com.lannorex.guggysdk.dataaccess;

/**
 * Original and high resolution renditions of one sticker in one format; either getter may return
 * null.
 */
public class StickerResult {
    MediaContainer original;
    MediaContainer hires;

    public MediaContainer getOriginal() {
        return original;
    }

    public MediaContainer getHires() {
        return hires;
    }
}
