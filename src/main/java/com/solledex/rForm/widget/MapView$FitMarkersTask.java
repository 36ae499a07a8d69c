/*
 * Runs on the UI thread and moves the camera so every recorded marker is in view. If the map is
 * not ready, it retries through FitMarkersRetryPoster, or gives up when the activity is gone. For
 * Google Maps it fits the bounds of the markers table with 80 px padding and caps the zoom. For
 * the Baidu page it calls the page's function and runs the callback when the result comes back.
 */
package com.solledex.rForm.widget;

import android.app.Activity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.solledex.rForm.beans.Geo;
import com.solledex.rForm.beans.MapType;
import com.solledex.reportnow.util.RFormUtil;

class MapView$FitMarkersTask implements Runnable {
    final Runnable callback;
    final MapView view;

    MapView$FitMarkersTask(MapView view, Runnable runnable) {
        this.view = view;
        callback = runnable;
    }

    public void run() {
        try {
            if (!this.view.mapReady || this.view.mapLoading) {
                Activity activity = this.view.getActivity();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                this.view.getActivity().runOnUiThread(new MapView$FitMarkersTask$FitMarkersRetryPoster(this));
            } else if (this.view.mapType == MapType.GoogleMap) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //把所有点都include进去（LatLng类型）
                for (Geo geo : this.view.markers.values()) {
                    builder.include(new LatLng(geo.getLatitude(), geo.getLongitude()));
                }
                //LatLngBounds类型
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 80);
                // The bounds come from the coordinates stored in markers, which are the callers'
                // originals, not the shifted drawing copies.
                this.view.googleMap.moveCamera(cu);
                // When the bounds are tiny, as with a single marker, the fitted zoom can be high;
                // anything above 17 is animated back to 17.
                if (this.view.googleMap.getCameraPosition().zoom > 17) {
                    // 调整缩放比例
                    CameraUpdate cu1 = CameraUpdateFactory.zoomTo(17);
                    this.view.googleMap.animateCamera(cu1);
                }

                if (this.callback != null) {
                    this.callback.run();
                }
            } else if (this.view.mapType == MapType.BaiduMap) {
                this.view.webView.evaluateJavascript("fitMapToShowAllMarkers();", new MapView$FitMarkersTask$FitMarkersCallback(this));
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.fitMapToShowAllMarkers", e);
            // The callback also runs on failure, so a caller waiting on it is released.
            if (this.callback != null) {
                this.callback.run();
            }
        }
    }
}
