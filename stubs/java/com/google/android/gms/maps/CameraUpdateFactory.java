/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory, written for
 * this project (Play services are not available here). Only the members used are provided. The
 * bounds update works out the zoom as Play services does, on a Web Mercator world 256 dp wide at
 * zoom 0, from the map view's size less the padding; like Play services it fails on a map that
 * has not been laid out.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                int width = map.getViewWidth();
                int height = map.getViewHeight();
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
                }
                double usableWidth = width - 2.0 * padding;
                double usableHeight = height - 2.0 * padding;
                if (usableWidth <= 0 || usableHeight <= 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
                }
                double world = 256.0 * map.getDensity();
                // Bounds across the 180th meridian (southwest longitude above northeast) give a
                // negative span here, so no width limit and a centre on the far side of the world;
                // Play services measures such bounds eastward across the meridian.
                double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double spanY = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
                double zoomX = spanX > 0 ? log2(usableWidth / (world * spanX)) : Double.POSITIVE_INFINITY;
                double zoomY = spanY > 0 ? log2(usableHeight / (world * spanY)) : Double.POSITIVE_INFINITY;
                double centreY = (mercatorY(bounds.northeast.latitude) + mercatorY(bounds.southwest.latitude)) / 2;
                LatLng centre = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(centreY)) - Math.PI / 2),
                        (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
                // This factory does not clamp the zoom: bounds of a single point give an infinite
                // value, where Play services stops at the map's maximum zoom.
                return new CameraPosition(centre, (float) Math.min(zoomX, zoomY), 0, 0);
            }
        });
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
