/*
 * Runs on the UI thread and posts an AddMarkerRetry to a Handler bound to that thread with a 200
 * ms delay, so an addMarker call made before the map was ready is tried again.
 */
package com.solledex.rForm.widget;

import android.os.Handler;

import com.solledex.reportnow.util.RFormUtil;

class MapView$AddMarkerTask$AddMarkerRetryPoster implements Runnable {
    final MapView$AddMarkerTask task;

    MapView$AddMarkerTask$AddMarkerRetryPoster(MapView$AddMarkerTask task) {
        this.task = task;
    }

    public void run() {
        try {
            new Handler().postDelayed(
                new MapView$AddMarkerTask$AddMarkerRetryPoster$AddMarkerRetry(this),
                200
            );
        } catch (Exception e) {
            RFormUtil.logException("MapView.addMarker", e);
            this.task.view.mapLoading = false;
        }
    }
}
