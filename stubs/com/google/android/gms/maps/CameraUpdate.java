// Stand-in for Google Maps' CameraUpdate: a camera move to be applied by GoogleMap (the real Maps SDK
// renders through the Play services app, which isn't on this machine).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /**
     * The camera this update moves to.
     */
    CameraPosition getPosition() {
        return position;
    }
}
