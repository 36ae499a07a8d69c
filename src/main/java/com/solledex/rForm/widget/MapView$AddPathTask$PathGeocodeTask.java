package com.solledex.rForm.widget;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

import java.util.List;

/**
 * Geocodes one path point and hands it to the callback, which puts it in its place in the shared
 * list.
 */
class MapView$AddPathTask$PathGeocodeTask implements Runnable {
    final MapView$AddPathTask task;
    final Geo point;
    final List points;
    final Runnable batch;

    MapView$AddPathTask$PathGeocodeTask(MapView$AddPathTask task, Geo geo, List list, Runnable runnable) {
        this.task = task;
        this.point = geo;
        this.points = list;
        this.batch = runnable;
    }

    public void run() {
        try {
            this.task.view.reverseGeocodeLocation(this.point, new MapView$AddPathTask$PathGeocodeTask$PathGeocodeCallback(this));
        } catch (Exception e) {
            RFormUtil.logException("MapView.addPath", e);
            this.task.done.run();
        }
    }
}
