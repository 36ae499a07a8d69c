/*
 * Receives the Baidu page's current zoom as text and recentres the camera on the view's coordinate
 * at that zoom.
 */
package com.solledex.rForm.widget;

import android.webkit.ValueCallback;

import com.solledex.reportnow.util.RFormUtil;

class MapView$SetCoordinateTask$ZoomLevelCallback implements ValueCallback<String> {
    final MapView$SetCoordinateTask task;

    MapView$SetCoordinateTask$ZoomLevelCallback(MapView$SetCoordinateTask task) {
        this.task = task;
    }

    public void onReceiveValue(String value) {
        try {
            // A null value or the text "null" means no zoom came back, so the camera is left
            // alone. An empty string falls back to the stored zoomLevel.
            if (value != null && !value.equalsIgnoreCase("null")) {
                this.task.view.updateCamera(this.task.view.coordinate, !RFormUtil.isEmpty(value) ? Integer.valueOf(value) : this.task.view.zoomLevel);
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.setCoordinate", e);
        }
    }
}
