// Stand-in for the Google Maps Android utility library's Bounds: an axis-aligned box on a plane
// (part of the utility library that draws onto the Play services map renderer, which isn't on this
// machine).
package com.google.maps.android.geometry;

/**
 * Edges count as inside for contains. Two boxes intersect when they share area; boxes that only
 * touch along an edge do not.
 */
public class Bounds {

    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public boolean contains(double x, double y) {
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    public boolean intersects(Bounds bounds) {
        return minX < bounds.maxX && bounds.minX < maxX && minY < bounds.maxY && bounds.minY < maxY;
    }

    @Override
    public String toString() {
        return "Bounds{x=[" + minX + ", " + maxX + "], y=[" + minY + ", " + maxY + "]}";
    }
}
