package com.solledex.rForm.widget;

import android.app.Activity;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

import app.files.CoordinateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws a polyline. Points that could be in China are geocoded on the executor. The line is drawn
 * once every point has its place in the collected list.
 */
class MapView$AddPathTask implements Runnable {
    final List points;
    final Runnable callback;
    final Runnable done;
    final MapView view;

    MapView$AddPathTask(MapView view, List list, Runnable runnable, Runnable runnable2) {
        this.view = view;
        this.points = list;
        this.callback = runnable;
        this.done = runnable2;
    }

    public void run() {
        try {
            if (!this.view.mapReady || this.view.mapLoading) {
                Activity activity = this.view.getActivity();
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    this.view.getActivity().runOnUiThread(new MapView$AddPathTask$PathRetryPoster(this));
                }
            } else {
                // One slot per input point, filled in place, so the drawn order is the input order
                // whatever order the geocode answers come back in.
                List<Geo> path = new ArrayList<Geo>(Collections.nCopies(this.points.size(), (Geo) null));
                MapView$AddPathTask$PathBatchRunner batch = new MapView$AddPathTask$PathBatchRunner(this, path);
                for (Object point : this.points) {
                    if (!CoordinateConverter.isOutOfChina(((Geo) point).getLatitude(), ((Geo) point).getLongitude())) {
                        this.view.executor.submit(new MapView$AddPathTask$PathGeocodeTask(this, (Geo) point, path, batch));
                        continue;
                    }
                    path.set(this.points.indexOf(point), (Geo) point);
                    if (!path.contains(null)) {
                        this.view.executor.submit(batch);
                    }
                }
            }
        }
        catch (Exception ex) {
            RFormUtil.logException("MapView.addPath", ex);
        }
    }
}
