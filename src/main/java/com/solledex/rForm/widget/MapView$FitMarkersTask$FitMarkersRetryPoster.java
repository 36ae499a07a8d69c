/*
 * Schedules a FitMarkersRetry 200 ms later on a Handler bound to the UI thread it runs on. It is
 * used while the map is not ready or still loading.
 */
package com.solledex.rForm.widget;

import android.os.Handler;

import com.solledex.reportnow.util.RFormUtil;

class MapView$FitMarkersTask$FitMarkersRetryPoster implements Runnable {
    final MapView$FitMarkersTask task;

    MapView$FitMarkersTask$FitMarkersRetryPoster(MapView$FitMarkersTask task) {
        this.task = task;
    }

    public void run() {
        try {
            new Handler().postDelayed(
                new MapView$FitMarkersTask$FitMarkersRetryPoster$FitMarkersRetry(this),
                200
            );
        } catch (Exception e) {
            RFormUtil.logException("MapView.fitMapToShowAllMarkers", e);
            this.task.view.mapLoading = false;
        }
    }
}
