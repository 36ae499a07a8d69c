/*
 * Second stage of posting the screen's current record, run directly by PostFormRecordTask or from
 * its RTag confirmation callback. It prepares the record, decides whether validation must run
 * first, and wires the rest of the chain. SaveRecordRunnable inserts or updates,
 * SaveResultCallback fills the two ValueHolders, and PostRunnable posts using them. The holders
 * are the only state shared between the save and post steps, so the post must not start before the
 * save succeeds.
 */
package com.solledex.rForm.activity;

import android.os.AsyncTask;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.reportnow.util.RFormUtil;

import app.files.ValueHolder;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

class PostFormRecordRunnable implements Runnable {
    final PostFormRecordTask task;

    PostFormRecordRunnable(PostFormRecordTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // Applies only to an offlined current record with a non-empty id; changed fields that
            // have no widget on the screen keep their db value.
            if (task.reportScreen.currentRecord != null && task.reportScreen.currentRecord.isOfflined() && !RFormUtil.isEmpty(task
                .reportScreen.currentRecord.getRecordId())) {
                // clear db values of edited fields
                for (FormRecordField field : task.reportScreen.currentRecord.getFields().values()) {
                    if (field.isChanged() && task.reportScreen.fieldWidgets.containsKey(field.getKey())) {
                        field.setDbValue(null);
                    }
                }
            }

            task.reportScreen.syncServerTime();

            // forceSync is true only when an offline save was requested, the record is currently
            // offlined and the network is reachable; it later clears the offlined flag on the
            // record that is sent.
            final boolean forceSync = task.offlineRequested && task.reportScreen.currentRecord.isOfflined() && RFormUtil
                .isOnlineAvailable();

            final ValueHolder<LinkedHashMap<String, String>> keysHolder = new ValueHolder<>();
            final ValueHolder<String> reportCodeHolder = new ValueHolder<>();

            final Runnable postRunnable = new PostRunnable(this,reportCodeHolder,keysHolder);
            final Runnable saveRecordRunnable = new SaveRecordRunnable(this, forceSync, keysHolder, reportCodeHolder,
                postRunnable);

            //check if validation is required
            boolean requiresValidation = false;

            // Validation is needed if the master's own insert or update action has its validate
            // flag set. Only when it does not are the details checked, for insert, update, delete
            // or post with the matching flag, stopping at the first hit.
            if ((task.reportScreen.currentRecord.getAction() == FormRecord.RecordAction.Insert && task.reportScreen.report
                .isValidateBeforeInsert()) || (task.reportScreen.currentRecord.getAction() == FormRecord.RecordAction.Update &&
                task.reportScreen.report.isValidateBeforeUpdate())) {
                requiresValidation = true;
            } else if (task.reportScreen.currentRecord.getDetails() != null) {
                for (ConcurrentLinkedQueue<FormRecord> detailList : task.reportScreen.currentRecord.getDetails().values()) {
                    for (FormRecord detail : detailList) {
                        if ((detail.getAction() == FormRecord.RecordAction.Insert && detail.getReport().isValidateBeforeInsert() || (detail
                            .getAction() == FormRecord.RecordAction.Update && detail.getReport().isValidateBeforeUpdate()) ||
                            (detail.getAction() == FormRecord.RecordAction.Delete && detail.getReport().isValidateBeforeDelete()) || (detail
                            .getAction() == FormRecord.RecordAction.Post && detail.getReport().isValidateBeforePost()))) {
                            requiresValidation = true;
                            break;
                        }
                    }
                    if (requiresValidation) {
                        break;
                    }
                }
            }
            if (requiresValidation) {
                // The validation copy is built with different flags from the one
                // SaveRecordRunnable builds later, and gets the same forceSync offlined override.
                FormRecord record = task.reportScreen.buildRecordForSave(false, false, true);
                if (forceSync)
                    record.setOfflined(false);

                // On success PostStepCallback runs saveRecordRunnable; on failure it hides the
                // busy dialog and reports to the caller's callback.
                task.reportScreen.new ValidateDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record,
                    new PostStepCallback(this,saveRecordRunnable));
            } else {
                // Same condition PostFormRecordTask checks before starting this runnable; when it
                // holds, the save waits for the RTag popup's success callback.
                if (task.reportScreen.report.isRTagControl() && task.reportScreen.report.getReportCode().equals
                    (task.reportScreen.currentRecord.getReportCode()) && !task.reportScreen.currentRecord.isOfflined() &&
                    task.reportScreen.isOnline()) {
                    task.reportScreen.showRTagConfirmationPopup(new RTagStepCallback(this, saveRecordRunnable));
                } else {
                    saveRecordRunnable.run();
                }
            }

        } catch (Exception ex) {
            // Errors thrown while setting up the chain are logged, shown through the screen and
            // forwarded to the caller; asynchronous failures arrive through the step callbacks
            // instead.
            RFormUtil.logException("ReportInScreen.postFormRecord", ex);
            task.reportScreen.hideBusyDialog();
            task.reportScreen.showException(ex);
            if (task.callback != null) {
                task.callback.onError(ex);
            }
        }
    }
}
