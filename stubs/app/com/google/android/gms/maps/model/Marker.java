// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker.
// A marker on the stand-in map: it keeps the position, title, icon and draggable flag of the
// options it was added with, and the icon and anchor set on it later. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * Fixed here, while Play services' Marker can change position and title through setPosition
     * and setTitle.
     */
    private final LatLng position;
    private final String title;
    private final boolean draggable;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    /** Made by GoogleMap.addMarker, which lives in another package. */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions has no position");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + ", icon=" + icon + ", anchor=("
                + anchorU + "," + anchorV + "), draggable=" + draggable + "}";
    }
}
