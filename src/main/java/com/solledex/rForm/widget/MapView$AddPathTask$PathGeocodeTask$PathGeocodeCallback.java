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
        // Puts the point in its input place in the shared list, converted to GCJ-02 when it is in
        // China. The last point to arrive submits the batch that draws the path.
        int index = this.geocodeTask.task.points.indexOf(this.geocodeTask.point);
        if ((insideChina != null) && (insideChina.booleanValue())) {
            Geo gcj02 = CoordinateConverter.toGcj02(this.geocodeTask.point.getLatitude(), this.geocodeTask.point.getLongitude());
            this.geocodeTask.points.set(index, gcj02);
        }
        else {
            this.geocodeTask.points.set(index, this.geocodeTask.point);
        }
        if (!this.geocodeTask.points.contains(null)) {
            this.geocodeTask.task.view.executor.submit(this.geocodeTask.batch);
        }
    }
}
