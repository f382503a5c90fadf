// Stand-in for Google Mobile Vision's Face: a detected face, its box and landmarks (the real face
// detector runs in the Play services app, which isn't on this machine; this app's own code only
// draws faces it is given).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * position is the top-left corner of the face box.
 */
public final class Face {

    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks;

    public Face(PointF position, float width, float height, List<Landmark> landmarks) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.landmarks = new ArrayList<>(landmarks);
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public List<Landmark> getLandmarks() {
        return new ArrayList<>(landmarks);
    }
}
