// Stand-in for Google Mobile Vision's Landmark: a point of interest on a detected face (the real
// face detector runs in the Play services app, which isn't on this machine; this app's own code only
// draws landmarks it is given).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public final class Landmark {

    private final PointF position;

    public Landmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
