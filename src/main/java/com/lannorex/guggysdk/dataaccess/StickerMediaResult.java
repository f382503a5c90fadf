/*
 * Holds a sticker result in WebP and PNG forms plus a boxed context id, which stays null rather
 * than zero when unset.
 */
package com.lannorex.guggysdk.dataaccess;

public class StickerMediaResult {
    StickerResult webp;
    StickerResult png;
    Integer contextId;

    public Integer getContextId() {
        return contextId;
    }

    public StickerResult getWebp() {
        return webp;
    }

    public StickerResult getPng() {
        return png;
    }
}
