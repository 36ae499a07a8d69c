/*
 * Asks the screen to delete its form record, passing a listener whose success and error methods
 * are both empty, so the outcome of the delete is not acted on here.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.FormRecord;

class DeleteRecordRunnable implements Runnable {
    final DeleteConfirmListener listener;

    DeleteRecordRunnable(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dispatchRunnable.actionRunnable.screen.deleteFormRecord(new RFormUtil.FormRecordListener() {
            @Override
            public void onSuccess(FormRecord record) {
                //noop
            }

            @Override
            public void onError(Exception error) {
                //noop
            }
        });
    }
}
