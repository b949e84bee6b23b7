// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate.
// Records the camera move it stands for: a new target, and a new zoom or NaN to keep the zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraUpdate{target=" + target + (Float.isNaN(zoom) ? "" : ", zoom=" + zoom) + "}";
    }
}
