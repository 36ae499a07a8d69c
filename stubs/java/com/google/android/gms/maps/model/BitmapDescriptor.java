/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor, written
 * for this project (Play services are not available here). In Play services it is opaque; here it
 * keeps the bitmap it was made from, and getBitmap() (not in Play services) hands it back so the
 * drawn icon can be read.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
