/*
 * Retries a wait that found work still pending by passing the same callback, flag and started list
 * back to the screen's runAfterOperations. Any failure is only logged.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class DelayedRetryRunnable implements Runnable {
    final WaitForOperationsTask task;

    DelayedRetryRunnable(WaitForOperationsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.screen.runAfterOperations(task.onComplete, task.flag, task.startedFlags);
        } catch (Exception e) {
            RFormUtil.logException("waitUntilAllOperationsAreFinished", e);
        }
    }
}
