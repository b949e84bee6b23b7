// Stand-in for the Google Play services interface com.google.android.gms.maps.OnMapReadyCallback:
// what MapView.getMapAsync calls back with the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
