/*
 * Keeps a camera move requested before the map was ready. Run on the UI thread, it schedules an
 * UpdateCameraRetry 200 ms later on a Handler bound to that thread.
 */
package com.solledex.rForm.widget;

import android.os.Handler;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

class MapView$UpdateCameraRetryTask implements Runnable {
    final Geo target;
    final float zoom;
    final MapView view;

    MapView$UpdateCameraRetryTask(MapView view, Geo geo, float fZoom) {
        this.view = view;
        this.target = geo;
        this.zoom = fZoom;
    }

    public void run() {
        try {
            new Handler().postDelayed(
                new MapView$UpdateCameraRetryTask$UpdateCameraRetry(this),
                200
            );
        } catch (Exception exception) {
            RFormUtil.logException("MapView.updateCamera", exception);
            this.view.mapLoading = false;
        }
    }
}
