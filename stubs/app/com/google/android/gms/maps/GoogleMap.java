// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap.
// Draws nothing, but keeps what the app gives it: the markers added (until clear()), the camera
// target and zoom, the zoom lower bound, the my-location flag, the UI settings and the listeners.
// moveCamera changes the camera at once and then, as the real map does after a move, calls the
// camera move and camera idle listeners from the main looper, so a listener set just after the
// move still hears of it. getProjection works out what the MapView's area shows of the world.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** The zoom range of the real map's normal map type. */
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable cameraEvents = this::dispatchCameraEvents;

    private LatLng cameraTarget = new LatLng(0.0, 0.0);
    private float cameraZoom = MIN_ZOOM;
    private float minZoomPreference = MIN_ZOOM;
    private boolean myLocationEnabled;

    /**
     * Kept only for toString and never called here, while the real map calls it when a marker is
     * tapped.
     */
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only a flag here; the real map throws SecurityException when this is enabled without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = minZoomPreference;
        if (cameraZoom < effectiveMinZoom()) {
            cameraZoom = effectiveMinZoom();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update == null) {
            throw new NullPointerException("CameraUpdate must not be null");
        }
        setCamera(update.target, Float.isNaN(update.zoom) ? cameraZoom : update.zoom);
        mainHandler.removeCallbacks(cameraEvents);
        mainHandler.post(cameraEvents);
    }

    public Projection getProjection() {
        return new Projection(cameraTarget, cameraZoom, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** Used by MapView to restore a saved camera; no listeners are told. */
    void setCamera(LatLng target, float zoom) {
        if (target != null) {
            cameraTarget = target;
        }
        cameraZoom = Math.max(effectiveMinZoom(), Math.min(MAX_ZOOM, zoom));
    }

    LatLng getCameraTarget() {
        return cameraTarget;
    }

    float getCameraZoom() {
        return cameraZoom;
    }

    /** Called by MapView.onDestroy: camera events not yet delivered are dropped. */
    void release() {
        mainHandler.removeCallbacks(cameraEvents);
    }

    private float effectiveMinZoom() {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
    }

    private void dispatchCameraEvents() {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + cameraTarget + " zoom " + cameraZoom + ", markers="
                + markers.size() + ", myLocation=" + myLocationEnabled + ", " + uiSettings
                + (markerClickListener != null ? ", marker click listener" : "") + "}";
    }
}
