/*
 * Runs on the UI thread to centre the map on a new coordinate. While the map is not ready, it
 * retries through SetCoordinateRetryPoster unless the activity is gone. Once ready, it stores the
 * coordinate on the view and moves the camera while keeping the current zoom. Google Maps reads
 * that zoom from the camera position; the Baidu page is asked for it and answers through
 * ZoomLevelCallback.
 */
package com.solledex.rForm.widget;

import android.app.Activity;

import com.solledex.rForm.beans.Geo;
import com.solledex.rForm.beans.MapType;
import com.solledex.reportnow.util.RFormUtil;

class MapView$SetCoordinateTask implements Runnable {
    final Geo coordinate;
    final MapView view;

    MapView$SetCoordinateTask(MapView view, Geo geo) {
        this.view = view;
        this.coordinate = geo;
    }

    public void run() {
        try {
            if (!this.view.mapReady || this.view.mapLoading) {
                Activity activity = this.view.getActivity();
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    this.view.getActivity().runOnUiThread(new MapView$SetCoordinateTask$SetCoordinateRetryPoster(this));
                }
            } else if (this.view.coordinate != this.coordinate) {
                // The check compares references, so setting the same Geo object twice does
                // nothing, while an equal but separate object still moves the camera.
                this.view.coordinate = this.coordinate;
                if (this.view.mapType == MapType.GoogleMap) {
                    MapView mapView = this.view;
                    mapView.updateCamera(mapView.coordinate, this.view.googleMap.getCameraPosition() != null ? this.view.googleMap.getCameraPosition().zoom : this.view.zoomLevel);
                } else if (this.view.mapType == MapType.BaiduMap) {
                    this.view.webView.evaluateJavascript("getZoomLevel();", new MapView$SetCoordinateTask$ZoomLevelCallback(this));
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.setCoordinate", e);
        }
    }
}
