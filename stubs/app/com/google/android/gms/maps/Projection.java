// Stand-in for the Google Play services class com.google.android.gms.maps.Projection.
// A snapshot of the camera and the map view's size when GoogleMap.getProjection was called. The
// visible region is worked out with the Web Mercator projection the real map uses: at zoom z the
// world is 256 * 2^z density-independent pixels wide, and the view shows its own size of it
// around the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Mercator cuts the world off at this latitude, where it becomes square. */
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final LatLng target;
    private final float zoom;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(LatLng target, float zoom, int widthPx, int heightPx, float density) {
        this.target = target;
        this.zoom = zoom;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density > 0 ? density : 1f;
    }

    /**
     * Bearing and tilt are not modelled, so this is always an axis-aligned box; the real region
     * turns and tilts with the camera.
     */
    public VisibleRegion getVisibleRegion() {
        double worldPx = 256.0 * density * Math.pow(2.0, zoom);
        double centerX = (target.longitude + 180.0) / 360.0 * worldPx;
        double centerY = mercatorY(target.latitude) * worldPx;

        double top = Math.max(0.0, centerY - heightPx / 2.0);
        double bottom = Math.min(worldPx, centerY + heightPx / 2.0);
        double north = latitudeAt(top / worldPx);
        double south = latitudeAt(bottom / worldPx);

        double west;
        double east;
        if (widthPx >= worldPx) {
            // The whole width of the world is in view.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            // LatLng wraps these into [-180, 180); west > east means the 180th meridian is in view.
            west = (centerX - widthPx / 2.0) / worldPx * 360.0 - 180.0;
            east = (centerX + widthPx / 2.0) / worldPx * 360.0 - 180.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** Mercator y of a latitude, 0 at the north edge of the world and 1 at the south edge. */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    /** The latitude at a Mercator y, the inverse of mercatorY. */
    private static double latitudeAt(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
