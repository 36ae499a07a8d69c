/*
 * Runs on the UI thread as the first step of MapView.addMarker. While the map is not ready or
 * still loading, it schedules a retry through AddMarkerRetryPoster; if the activity is gone, the
 * request is dropped. Otherwise it records the marker in the view's markers table under its
 * toString() key and makes a copy for drawing. It then queues on the executor either a geocode
 * task, for points that may be in China, or the icon task directly.
 */
package com.solledex.rForm.widget;

import android.app.Activity;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

import app.files.CoordinateConverter;

class MapView$AddMarkerTask implements Runnable {
    final Runnable callback;
    final Geo marker;
    final Runnable done;
    final MapView view;

    MapView$AddMarkerTask(MapView view, Geo geo, Runnable runnable, Runnable runnable2) {
        this.view = view;
        this.marker = geo;
        this.callback = runnable;
        this.done = runnable2;
    }

    public void run() {
        try {
            if (!this.view.mapReady || this.view.mapLoading) {
                Activity activity = this.view.getActivity();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                this.view.getActivity().runOnUiThread(new MapView$AddMarkerTask$AddMarkerRetryPoster(this));
            } else {
                this.view.markers.put(this.marker.toString(), this.marker);
                // Only the copy may later be shifted to GCJ-02. The original keeps the caller's
                // coordinates, which the markers table hands back on Baidu marker clicks.
                Geo copy = new Geo(this.marker.getLatitude(), this.marker.getLongitude());
                MapView$AddMarkerTask$MarkerIconTask markerIconTask = new MapView$AddMarkerTask$MarkerIconTask(this, copy);
                try {
                    if (!CoordinateConverter.isOutOfChina(this.marker.getLatitude(), this.marker.getLongitude())) {
                        this.view.executor.submit(new MapView$AddMarkerTask$MarkerGeocodeTask(this, copy, markerIconTask));
                    } else {
                        this.view.executor.submit(markerIconTask);
                    }
                } catch (Exception e) {
                    RFormUtil.logException("MapView.addMarker", e);
                    this.done.run();
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.addMarker", e);
        }
    }
}
