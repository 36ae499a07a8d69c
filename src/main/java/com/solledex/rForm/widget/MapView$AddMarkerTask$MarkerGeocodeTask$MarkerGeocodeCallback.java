/*
 * Receives the reverse-geocode answer for a marker. When the answer says the point is in China, it
 * shifts the drawing copy to GCJ-02, then queues the icon task on the view's single-thread
 * executor.
 */
package com.solledex.rForm.widget;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

import app.files.CoordinateConverter;

class MapView$AddMarkerTask$MarkerGeocodeTask$MarkerGeocodeCallback extends MapView.GeocodeCallback {
    final MapView$AddMarkerTask$MarkerGeocodeTask geocodeTask;

    MapView$AddMarkerTask$MarkerGeocodeTask$MarkerGeocodeCallback(MapView$AddMarkerTask$MarkerGeocodeTask geocodeTask) {
        // GeocodeCallback is an inner class of MapView, so its constructor needs the enclosing
        // view instance.
        geocodeTask.task.view.super();
        this.geocodeTask = geocodeTask;
    }

    @Override
    public void onAddressResolved(String address, Boolean insideChina) {
        try {
            if (insideChina != null && insideChina.booleanValue()) {
                Geo gcj02 = CoordinateConverter.toGcj02(this.geocodeTask.task.marker.getLatitude(), this.geocodeTask.task.marker.getLongitude());
                this.geocodeTask.marker.setLatitude(gcj02.getLatitude());
                this.geocodeTask.marker.setLongitude(gcj02.getLongitude());
            }

            this.geocodeTask.task.view.executor.submit(this.geocodeTask.iconTask);
        } catch (Exception exception) {
            // On failure the caller's callback still runs through done, because the icon task that
            // would otherwise end the chain is never submitted.
            RFormUtil.logException("MapView.addMarker", exception);
            this.geocodeTask.task.done.run();
        }
    }
}
