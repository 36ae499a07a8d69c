/*
 * After the retry delay, calls updateCamera again with the same target and zoom; that call retries
 * once more if the map is still not ready. A failure is logged and mapLoading is cleared.
 */
package com.solledex.rForm.widget;

import com.solledex.reportnow.util.RFormUtil;

class MapView$UpdateCameraRetryTask$UpdateCameraRetry implements Runnable {
    final MapView$UpdateCameraRetryTask task;


    MapView$UpdateCameraRetryTask$UpdateCameraRetry(MapView$UpdateCameraRetryTask thisCallable) {
        task = thisCallable;
    }

    public void run() {
        try {
            MapView$UpdateCameraRetryTask retryTask = task;
            retryTask.view.updateCamera(retryTask.target, retryTask.zoom);
        } catch (Exception exception) {
            RFormUtil.logException("MapView.updateCamera", exception);
            task.view.mapLoading = false;
        }
    }
}
