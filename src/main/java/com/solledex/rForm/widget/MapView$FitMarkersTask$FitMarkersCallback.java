/*
 * Receives the result of the page's fitMapToShowAllMarkers call, ignores its value, and runs the
 * caller's callback if one was given.
 */
package com.solledex.rForm.widget;

import android.webkit.ValueCallback;

class MapView$FitMarkersTask$FitMarkersCallback implements ValueCallback<String> {
    final MapView$FitMarkersTask task;

    MapView$FitMarkersTask$FitMarkersCallback(MapView$FitMarkersTask task) {
        this.task = task;
    }

    public void onReceiveValue(String value) {
        if (this.task.callback != null) {
            this.task.callback.run();
        }
    }
}
