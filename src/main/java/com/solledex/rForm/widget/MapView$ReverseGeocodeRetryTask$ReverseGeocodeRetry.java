/*
 * After the retry delay, calls reverseGeocodeLocation again with the same point and callback. If
 * that throws, the error is logged and mapLoading is cleared.
 */
package com.solledex.rForm.widget;

import com.solledex.reportnow.util.RFormUtil;

class MapView$ReverseGeocodeRetryTask$ReverseGeocodeRetry implements Runnable {
    final MapView$ReverseGeocodeRetryTask task;


    MapView$ReverseGeocodeRetryTask$ReverseGeocodeRetry(MapView$ReverseGeocodeRetryTask retryCallback) {
        task = retryCallback;
    }

    public void run() {
        try {
            task.view.reverseGeocodeLocation(task.geo, task.callback);
        } catch (Exception exception) {
            RFormUtil.logException("MapView.reverseGeocodeLocation", exception);
            task.view.mapLoading = false;
        }
    }
}
