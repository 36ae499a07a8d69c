/*
 * Runs on the executor and asks the view to reverse-geocode the original marker. The callback it
 * passes converts the drawing copy and then queues the icon task.
 */
package com.solledex.rForm.widget;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

class MapView$AddMarkerTask$MarkerGeocodeTask implements Runnable {
    final Geo marker;
    final Runnable iconTask;
    final MapView$AddMarkerTask task;

    MapView$AddMarkerTask$MarkerGeocodeTask(MapView$AddMarkerTask task, Geo geo, Runnable runnable) {
        this.task = task;
        this.marker = geo;
        this.iconTask = runnable;
    }

    public void run() {
        try {
            this.task.view.reverseGeocodeLocation(this.task.marker, new MapView$AddMarkerTask$MarkerGeocodeTask$MarkerGeocodeCallback(this));
        } catch (Exception e) {
            // If the request cannot be started, done runs the caller's callback so the caller is
            // not left waiting.
            RFormUtil.logException("MapView.addMarker", e);
            this.task.done.run();
        }
    }
}
