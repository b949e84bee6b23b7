// Stand-in for the Google Play services class com.google.android.gms.maps.MapView.
// A plain FrameLayout that draws no map. It owns one GoogleMap stand-in, which getMapAsync hands
// to its callback from the main looper once onCreate has been called (and never after onDestroy).
// onSaveInstanceState stores the camera and onCreate restores it. With no map tiles, renderer or
// location updates, onStart, onResume, onPause and onLowMemory have nothing to start, stop or free.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waitingForCreate = new ArrayList<>();
    private boolean created;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Accepts any thread, while the real MapView throws IllegalStateException when this is called
     * off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        if (created) {
            deliver(callback);
        } else {
            waitingForCreate.add(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        if (savedInstanceState != null) {
            Bundle state = savedInstanceState.getBundle(STATE_KEY);
            if (state != null) {
                map.setCamera(new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
                        state.getFloat("zoom"));
            }
        }
        created = true;
        for (OnMapReadyCallback callback : waitingForCreate) {
            deliver(callback);
        }
        waitingForCreate.clear();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        LatLng target = map.getCameraTarget();
        state.putDouble("latitude", target.latitude);
        state.putDouble("longitude", target.longitude);
        state.putFloat("zoom", map.getCameraZoom());
        outState.putBundle(STATE_KEY, state);
    }

    public void onDestroy() {
        destroyed = true;
        created = false;
        waitingForCreate.clear();
        mainHandler.removeCallbacksAndMessages(null);
        map.release();
    }

    private void deliver(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }
}
