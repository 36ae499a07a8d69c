/*
 * Runs on the executor after any geocoding and settles the marker's colour before drawing. The
 * colour comes from the listener; it falls back to a fixed default when there is no listener or
 * the listener returns null. The icon cache is created lazily here. The task then hands a
 * MarkerDrawer to the UI thread, and the drawer runs done.
 */
package com.solledex.rForm.widget;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

import java.util.Hashtable;

import app.files.ValueHolder;

class MapView$AddMarkerTask$MarkerIconTask implements Runnable {
    final Geo marker;
    final MapView$AddMarkerTask task;

    MapView$AddMarkerTask$MarkerIconTask(MapView$AddMarkerTask task, Geo geo) {
        this.task = task;
        this.marker = geo;
    }

    public void run() {
        try {
            if (this.task.view.markers.containsKey(this.task.marker.toString())) {
                ValueHolder color = new ValueHolder<>();
                if (this.task.view.listener != null) {
                    color.set(this.task.view.listener.getMarkerColor(this.task.marker));
                }
                if (color.get() == null) {
                    color.set(-65536);
                }

                if (this.task.view.markerIconCache == null) {
                    this.task.view.markerIconCache = new Hashtable<>();
                }

                // The table is keyed and looked up by the original marker; only the drawing copy
                // is shifted to GCJ-02.
                this.task.view.markers.remove(this.task.marker.toString());
                this.task.view.markers.put(this.task.marker.toString(), this.task.marker);
                if (this.task.view.getActivity() != null) {
                    this.task.view.getActivity().runOnUiThread(new MapView$AddMarkerTask$MarkerIconTask$MarkerDrawer(this, color));
                }
                return;
            }
        } catch (Exception e) {
            // On failure done runs here, because no MarkerDrawer was posted to run it.
            RFormUtil.logException("MapView.addMarker", e);
            this.task.done.run();
        }
    }
}
