/*
 * Holds a reverse-geocode request made while the map was not ready. Run on the UI thread, it posts
 * a ReverseGeocodeRetry 200 ms later on a Handler bound to that thread.
 */
package com.solledex.rForm.widget;

import android.os.Handler;

import com.solledex.rForm.beans.Geo;
import com.solledex.reportnow.util.RFormUtil;

class MapView$ReverseGeocodeRetryTask implements Runnable {
    final Geo geo;
    final MapView.GeocodeCallback callback;
    final MapView view;

    MapView$ReverseGeocodeRetryTask(MapView view, Geo geo, MapView.GeocodeCallback geocodeCallback) {
        this.view = view;
        this.geo = geo;
        this.callback = geocodeCallback;
    }

    public void run() {
        try {
            new Handler().postDelayed(
                new MapView$ReverseGeocodeRetryTask$ReverseGeocodeRetry(this),
                200
            );
        } catch (Exception exception) {
            RFormUtil.logException("MapView.reverseGeocodeLocation", exception);
            this.view.mapLoading = false;
        }
    }
}
