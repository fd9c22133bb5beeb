// Stand-in for the Google Maps BitmapDescriptorFactory of the MapFragment.getMap() era (no served
// version of the Maps library still has getMap()): marker icons from drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
