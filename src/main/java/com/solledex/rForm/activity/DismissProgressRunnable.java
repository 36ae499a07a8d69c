/*
 * Closes the screen's progress dialog once an operation wait has finished. A null dialog means
 * there is nothing to close; errors from dismiss itself are ignored and any other error is logged.
 */
package com.solledex.rForm.activity;

import android.app.ProgressDialog;

import com.solledex.reportnow.util.RFormUtil;

class DismissProgressRunnable implements Runnable {
    final WaitForOperationsTask task;

    DismissProgressRunnable(WaitForOperationsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // The dialog is read when this runs, 500 ms after the wait ends, not when the runnable
            // was posted.
            ProgressDialog pd = task.screen.progressDialog;
            if (pd == null) {
                return;
            }
            try {
                pd.dismiss();
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
            RFormUtil.logException("waitUntilAllOperationsAreFinished", e);
        }
    }
}
