/*
 * After the retry delay, calls setCoordinate again with the same coordinate, which posts a fresh
 * SetCoordinateTask to the UI thread. A failure is logged and mapLoading is cleared.
 */
package com.solledex.rForm.widget;

import com.solledex.reportnow.util.RFormUtil;

class MapView$SetCoordinateTask$SetCoordinateRetryPoster$SetCoordinateRetry implements Runnable {
    final MapView$SetCoordinateTask$SetCoordinateRetryPoster poster;

    MapView$SetCoordinateTask$SetCoordinateRetryPoster$SetCoordinateRetry(MapView$SetCoordinateTask$SetCoordinateRetryPoster poster) {
        this.poster = poster;
    }

    public void run() {
        try {
            this.poster.task.view.setCoordinate(this.poster.task.coordinate);
        } catch (Exception exception) {
            RFormUtil.logException("MapView.setCoordinate", exception);
            this.poster.task.view.mapLoading = false;
        }
    }
}
