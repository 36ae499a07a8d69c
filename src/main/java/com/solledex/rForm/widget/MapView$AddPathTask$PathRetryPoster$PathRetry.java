/*
 * Reruns MapView.addPath with the task's original point list and the caller's callback after the
 * retry delay. A failure is logged and mapLoading is cleared.
 */
package com.solledex.rForm.widget;

import com.solledex.reportnow.util.RFormUtil;

class MapView$AddPathTask$PathRetryPoster$PathRetry implements Runnable {
    final MapView$AddPathTask$PathRetryPoster poster;

    MapView$AddPathTask$PathRetryPoster$PathRetry(MapView$AddPathTask$PathRetryPoster poster) {
        this.poster = poster;
    }

    public void run() {
        try{
            this.poster.task.view.addPath(this.poster.task.points, this.poster.task.callback);
        } catch (Exception e) {
            RFormUtil.logException("MapView.addPath", e);
            this.poster.task.view.mapLoading = false;
        }
    }
}
