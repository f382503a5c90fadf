package com.lannorex.guggysdk.consts;

/**
 * Which rendition of a result to deliver. Animated results use LOWQUALITY or ORIGINAL, stickers use
 * ORIGINAL or HIRES.
 */
public enum ProfileEnum {
    ORIGINAL,
    LOWQUALITY,
    HIRES
}
