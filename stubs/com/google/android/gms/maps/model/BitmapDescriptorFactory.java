// Stand-in for Google Maps' BitmapDescriptorFactory: makes marker images (the real Maps SDK draws
// them through the Play services app, which isn't on this machine).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
