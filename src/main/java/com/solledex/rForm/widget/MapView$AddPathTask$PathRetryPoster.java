/*
 * Posts a PathRetry to a Handler on the UI thread it runs on, with a 200 ms delay, so an addPath
 * call made before the map was ready is tried again.
 */
package com.solledex.rForm.widget;

import android.os.Handler;

import com.solledex.reportnow.util.RFormUtil;

class MapView$AddPathTask$PathRetryPoster implements Runnable {
    final MapView$AddPathTask task;

    MapView$AddPathTask$PathRetryPoster(MapView$AddPathTask task) {
        this.task = task;
    }

    public void run() {
        try {
            new Handler().postDelayed(
                new MapView$AddPathTask$PathRetryPoster$PathRetry(this),
                200
            );
        } catch (Exception e) {
            RFormUtil.logException("MapView.addPath", e);
            this.task.view.mapLoading = false;
        }
    }
}
