// Stand-in for the Google Play services class com.google.android.gms.maps.UiSettings.
// Keeps which of the map's own controls are switched on; the stand-in map shows none of them.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{myLocationButton=" + myLocationButtonEnabled
                + ", zoomControls=" + zoomControlsEnabled + "}";
    }
}
