package com.solledex.rForm.widget;

import com.solledex.rForm.beans.Geo;

import app.files.CoordinateConverter;

class MapView$AddPathTask$PathGeocodeTask$PathGeocodeCallback extends MapView.GeocodeCallback {
    final MapView$AddPathTask$PathGeocodeTask geocodeTask;

    MapView$AddPathTask$PathGeocodeTask$PathGeocodeCallback(MapView$AddPathTask$PathGeocodeTask geocodeTask) {
        geocodeTask.task.view.super();
        this.geocodeTask = geocodeTask;
    }

    @Override
    public void onAddressResolved(String address, Boolean insideChina) {
        // Adds the point to the shared list, converted to GCJ-02 when it is in China. The last
        // point to arrive submits the batch that draws the path.
        if ((insideChina != null) && (insideChina.booleanValue())) {
            Geo gcj02 = CoordinateConverter.toGcj02(this.geocodeTask.point.getLatitude(), this.geocodeTask.point.getLongitude());
            this.geocodeTask.points.add(gcj02);
        }
        else {
            this.geocodeTask.points.add(this.geocodeTask.point);
        }
        if (this.geocodeTask.points.size() == this.geocodeTask.task.points.size()) {
            this.geocodeTask.task.view.executor.submit(this.geocodeTask.batch);
        }
    }
}
