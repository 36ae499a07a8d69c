/*
 * Reruns MapView.addMarker with the same marker and caller callback once the retry delay has
 * passed. On failure it logs and clears mapLoading, so later calls are not held back by that flag.
 */
package com.solledex.rForm.widget;

import com.solledex.reportnow.util.RFormUtil;

class MapView$AddMarkerTask$AddMarkerRetryPoster$AddMarkerRetry implements Runnable {
    final MapView$AddMarkerTask$AddMarkerRetryPoster poster;

    MapView$AddMarkerTask$AddMarkerRetryPoster$AddMarkerRetry(MapView$AddMarkerTask$AddMarkerRetryPoster poster) {
        this.poster = poster;
    }

    public void run() {
        try {
            this.poster.task.view.addMarker(this.poster.task.marker, this.poster.task.callback);
        } catch (Exception exception) {
            RFormUtil.logException("MapView.addMarker", exception);
            this.poster.task.view.mapLoading = false;
        }
    }
}
