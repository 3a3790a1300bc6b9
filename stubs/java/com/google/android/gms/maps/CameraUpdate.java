/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), which the registry here
 * serves only in its AndroidX form. No map is rendered; only the members this project calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move to a point at a zoom level.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
