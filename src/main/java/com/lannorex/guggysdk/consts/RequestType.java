package com.lannorex.guggysdk.consts;

/**
 * Kind of result to deliver: an animated result (GIF or MP4) or a sticker.
 */
public enum RequestType {
    Animated,
    Sticker
}
