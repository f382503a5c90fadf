package com.lannorex.guggysdk.dataaccess;

import java.util.ArrayList;

/**
 * Reply of the create request, filled by Gson. Either list is null when the reply has no such
 * field.
 */
public class LannorexResult {
    ArrayList<AnimatedMediaResult> animated;
    ArrayList<StickerMediaResult> sticker;

    public ArrayList<AnimatedMediaResult> getAnimated() {
        return animated;
    }

    public ArrayList<StickerMediaResult> getSticker() {
        return sticker;
    }
}
