/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker, written for this
 * project (Play services are not available here). Only the members used are provided. A marker
 * keeps the options it was added with; getIcon() (not in Play services) hands back its icon so
 * the drawn marker can be read.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
