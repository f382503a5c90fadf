// Stand-in for Google Maps' Projection: converts between the map view's pixels and geographic points
// (the real Maps SDK works this out while rendering through the Play services app, which isn't on
// this machine). Here it is computed with the Web Mercator projection from the camera and the size
// of the MapView.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot: it keeps the camera and view size of the moment GoogleMap.getProjection was called.
 * At zoom z the whole world is 256 * 2^z dp wide, with the camera target in the middle of the
 * view.
 */
public final class Projection {

    private static final double TILE_SIZE_DP = 256.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE_DP * density * Math.pow(2.0, camera.zoom);
    }

    /**
     * The corners of the view. A view that has not been laid out yet has no size, and its region
     * shrinks to the camera target.
     */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(0, height), fromScreenLocation(width, 0));
    }

    PointF toScreenLocation(LatLng latLng) {
        double dx = worldX(latLng.longitude) - worldX(camera.target.longitude);
        // the shorter way round the world
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = worldY(latLng.latitude) - worldY(camera.target.latitude);
        return new PointF((float) (width / 2.0 + dx), (float) (height / 2.0 + dy));
    }

    LatLng fromScreenLocation(float x, float y) {
        double worldX = worldX(camera.target.longitude) + (x - width / 2.0);
        double worldY = worldY(camera.target.latitude) + (y - height / 2.0);
        double longitude = worldX / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }
}
