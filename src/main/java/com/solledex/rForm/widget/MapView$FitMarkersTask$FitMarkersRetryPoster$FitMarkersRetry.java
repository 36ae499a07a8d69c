/*
 * After the retry delay, calls fitMapToShowAllMarkers again with the same callback; that call
 * checks again for markers and readiness. A failure is logged and mapLoading is cleared.
 */
package com.solledex.rForm.widget;

import com.solledex.reportnow.util.RFormUtil;

class MapView$FitMarkersTask$FitMarkersRetryPoster$FitMarkersRetry implements Runnable {
    final MapView$FitMarkersTask$FitMarkersRetryPoster poster;

    MapView$FitMarkersTask$FitMarkersRetryPoster$FitMarkersRetry(MapView$FitMarkersTask$FitMarkersRetryPoster poster) {
        this.poster = poster;
    }

    public void run() {
        try{
            this.poster.task.view.fitMapToShowAllMarkers(this.poster.task.callback);
        } catch (Exception e) {
            RFormUtil.logException("MapView.fitMapToShowAllMarkers", e);
            this.poster.task.view.mapLoading = false;
        }
    }
}
