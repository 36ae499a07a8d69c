/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory,
 * written for this project (Play services are not available here). Only the members used are
 * provided.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image.copy(image.getConfig(), false));
    }
}
