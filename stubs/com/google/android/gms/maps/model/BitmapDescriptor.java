// Stand-in for Google Maps' BitmapDescriptor: the image of a marker (the real Maps SDK draws it
// through the Play services app, which isn't on this machine). Here the bitmap is only kept, and its
// size is the marker's touch area.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in plumbing: the image the marker shows.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
