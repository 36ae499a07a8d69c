/*
 * Defers loading one form record: when run, it gives runDeferred a LoadFormRecordRunnable wrapping
 * itself, with true. That runnable later reads this task's screen, record and listener fields.
 * Errors are logged.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.util.RFormUtil;

class LoadFormRecordTask implements Runnable {
    final ReportInScreen screen;
    final FormRecord record;
    final RFormUtil.FormRecordListener listener;

    LoadFormRecordTask(ReportInScreen screen, FormRecord record, RFormUtil.FormRecordListener listener) {
        this.screen = screen;
        this.record = record;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            screen.runDeferred(new LoadFormRecordRunnable(this), true);
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.loadFormRecord", e);
        }
    }
}
