/*
 * Runs on the UI thread once pending operations are done. If the screen is no longer busy, it
 * returns orientation to the sensor and releases the wake lock, then runs the completion callback
 * if one exists.
 */
package com.solledex.rForm.activity;

import android.content.pm.ActivityInfo;

import com.solledex.reportnow.util.RFormUtil;

class OperationFinishedRunnable implements Runnable {
    final WaitForOperationsTask task;

    OperationFinishedRunnable(WaitForOperationsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            if (!task.screen.isBusy()) {
                task.screen.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                task.screen.releaseWakeLock();
            }
            // The callback runs even when the screen still reports busy.
            if (task.onComplete != null) {
                task.onComplete.run();
            }
        } catch (Exception e) {
            RFormUtil.logException("waitUntilAllOperationsAreFinished", e);
        }
    }
}
