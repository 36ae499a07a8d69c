/*
 * Waits until the screen has no pending work and then runs the completion path once. While work is
 * pending, it hands a retry to DelayedRetryRunnable 200 ms later on the screen's scheduler. When
 * nothing is pending, it clears the screen's wait token, runs OperationFinishedRunnable on the UI
 * thread and posts DismissProgressRunnable 500 ms later.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

class WaitForOperationsTask implements Runnable {
    final ReportInScreen screen;
    final Runnable onComplete;
    final boolean flag;
    /**
     * Retries pass this same list along, so every attempt for one wait checks one shared guard.
     */
    final ArrayList startedFlags;

    WaitForOperationsTask(ReportInScreen screen, Runnable onComplete, boolean flag, ArrayList started) {
        this.screen = screen;
        this.onComplete = onComplete;
        this.flag = flag;
        this.startedFlags = started;
    }

    @Override
    public void run() {
        try {
            if (screen.hasPendingWork()) {
                screen.scheduler.schedule(new DelayedRetryRunnable(this), 200, TimeUnit.MILLISECONDS);
                return;
            }
            // A non-empty list means the completion step has already run.
            if (!startedFlags.isEmpty()) {
                return;
            }

            // The list is marked before any UI work is posted, so a later attempt sharing it stops
            // at the check above.
            startedFlags.add(true);

            screen.waitToken = null;

            Runnable restoreTask = new OperationFinishedRunnable(this);
            screen.runOnUiThread(restoreTask);

            Runnable hideTask = new DismissProgressRunnable(this);
            screen.handler.postDelayed(hideTask, 500);
        } catch (Exception e) {
            RFormUtil.logException("waitUntilAllOperationsAreFinished", e);
        }
    }
}
