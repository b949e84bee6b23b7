// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor.
// Wraps the bitmap a marker icon was made from; the stand-in map draws nothing with it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
    }
}
