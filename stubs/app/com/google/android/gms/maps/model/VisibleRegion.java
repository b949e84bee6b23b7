// Stand-in for the Google Play services class com.google.android.gms.maps.model.VisibleRegion.
// The part of the world a map's viewport shows, as the Projection worked it out; only the
// bounding rectangle is kept because that is all the app reads.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "VisibleRegion{" + latLngBounds + "}";
    }
}
