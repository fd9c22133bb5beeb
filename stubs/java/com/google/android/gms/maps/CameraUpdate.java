// Stand-in for the Google Maps CameraUpdate of the MapFragment.getMap() era (no served version of
// the Maps library still has getMap()): a camera move, made by CameraUpdateFactory and applied by
// GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition position;
    private final boolean keepZoom;

    CameraUpdate(CameraPosition position, boolean keepZoom) {
        this.position = position;
        this.keepZoom = keepZoom;
    }

    /**
     * The camera after this move, from the camera before it: a move to a point alone keeps the
     * current zoom.
     */
    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(position.target, keepZoom ? current.zoom : position.zoom);
    }
}
