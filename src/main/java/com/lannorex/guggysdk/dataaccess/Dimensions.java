package com.lannorex.guggysdk.dataaccess;

/**
 * Size of one rendition in pixels; a missing value reads as 0.
 */
public class Dimensions {
    int width;
    int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
