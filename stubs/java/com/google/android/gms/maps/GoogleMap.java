/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap, written for this
 * project (Play services are not available here). Only the members used are provided. It draws
 * nothing: it keeps the markers, polylines, camera and listeners it is given. Camera moves are
 * applied at once (an animation ends where it would end), with the zoom kept within 2..21 as on a
 * normal Google map. Not in Play services, so the results can be read: getMarkers(),
 * getPolylines(), getOnMapClickListener(), getOnMarkerClickListener().
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }

    /**
     * Jumps straight to the end position, so getCameraPosition() right after this call already
     * returns the target; Play services animates there over time and reports the starting position
     * until the animation has moved it.
     */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * The listener is only kept for getOnMapClickListener() and nothing here ever calls it, while
     * Play services calls it on each tap on the map.
     */
    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    int getViewWidth() {
        return view.getWidth();
    }

    int getViewHeight() {
        return view.getHeight();
    }

    float getDensity() {
        return view.getResources().getDisplayMetrics().density;
    }
}
