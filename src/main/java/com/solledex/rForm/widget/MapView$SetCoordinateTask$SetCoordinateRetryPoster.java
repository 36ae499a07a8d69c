/*
 * Run on the UI thread while the map is not ready, it schedules a SetCoordinateRetry 200 ms later
 * on a Handler for that thread.
 */
package com.solledex.rForm.widget;

import android.os.Handler;

import com.solledex.reportnow.util.RFormUtil;

class MapView$SetCoordinateTask$SetCoordinateRetryPoster implements Runnable {
    final MapView$SetCoordinateTask task;

    MapView$SetCoordinateTask$SetCoordinateRetryPoster(MapView$SetCoordinateTask task) {
        this.task = task;
    }

    public void run() {
        try {
            new Handler().postDelayed(
                new MapView$SetCoordinateTask$SetCoordinateRetryPoster$SetCoordinateRetry(this),
                200
            );
        } catch (Exception exception) {
            RFormUtil.logException("MapView.setCoordinate", exception);
            this.task.view.mapLoading = false;
        }
    }
}
