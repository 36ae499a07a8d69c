/*
 * Performs a deferred record load by calling the screen's loadFormRecord with the task's record
 * and listener, logging instead of propagating any exception.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class LoadFormRecordRunnable implements Runnable {
    final LoadFormRecordTask task;

    LoadFormRecordRunnable(LoadFormRecordTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.screen.loadFormRecord(task.record, task.listener);
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.loadFormRecord", e);
        }
    }
}
