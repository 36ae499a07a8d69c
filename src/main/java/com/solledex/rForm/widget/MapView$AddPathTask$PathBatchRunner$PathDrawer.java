/*
 * Runs on the UI thread and draws the collected path on the active map. For Google Maps it draws a
 * geodesic blue polyline, 3 px wide, through the points in list order. For the Baidu page it calls
 * the page's addPath function with a JavaScript array of lat/lon objects. done runs in finally, so
 * the caller's callback fires after drawing or after a failure.
 */
package com.solledex.rForm.widget;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solledex.rForm.beans.Geo;
import com.solledex.rForm.beans.MapType;
import com.solledex.reportnow.util.RFormUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

class MapView$AddPathTask$PathBatchRunner$PathDrawer implements Runnable {
    final MapView$AddPathTask$PathBatchRunner runner;

    MapView$AddPathTask$PathBatchRunner$PathDrawer(MapView$AddPathTask$PathBatchRunner runner) {
        this.runner = runner;
    }

    public void run() {
        try {
            new Hashtable();
            if (this.runner.task.view.mapType == MapType.GoogleMap) {
                PolylineOptions geos = new PolylineOptions();
                for (Geo point : (List<Geo>) this.runner.points) {
                    geos.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                geos.geodesic(true);
                geos.width(3.0F);
                geos.color(Color.BLUE);
                this.runner.task.view.googleMap.addPolyline(geos);
            } else if (this.runner.task.view.mapType == MapType.BaiduMap) {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                // Builds text such as [{ lat:22.300000, lon:114.170000 }, { lat:22.310000,
                // lon:114.180000 }]. %f gives six decimals, and Locale.US keeps the dot as the
                // decimal separator.
                for (int i = 0; i < this.runner.points.size(); i++) {
                    Geo geo = (Geo) this.runner.points.get(i);
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(String.format(Locale.US, "{ lat:%f, lon:%f }", geo.getLatitude(), geo.getLongitude()));
                }
                sb.append("]");
                this.runner.task.view.webView.evaluateJavascript(String.format("addPath(%s);", sb.toString()), null);
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.addPath", e);
        } finally {
            this.runner.task.done.run();
        }
    }
}
