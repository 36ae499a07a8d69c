/*
 * Sends the current record as an insert or update, with SaveResultCallback capturing the result
 * and then triggering the post step. The record is built from the screen when this runs, not when
 * the chain was set up.
 */
package com.solledex.rForm.activity;

import android.os.AsyncTask;

import com.solledex.rForm.beans.FormRecord;

import app.files.ValueHolder;

class SaveRecordRunnable implements Runnable {
    final PostFormRecordRunnable parent;
    /**
     * Receives forceSync from PostFormRecordRunnable; when true the built record is sent with its
     * offlined flag cleared.
     */
    final boolean offlineRequested;
    final ValueHolder keysHolder;
    final ValueHolder reportCodeHolder;
    final Runnable postRunnable;

    SaveRecordRunnable(PostFormRecordRunnable parent, boolean offlineRequested, ValueHolder keysHolder, ValueHolder reportCodeHolder,
                       Runnable postRunnable) {
        this.parent = parent;
        this.offlineRequested = offlineRequested;
        this.keysHolder = keysHolder;
        this.reportCodeHolder = reportCodeHolder;
        this.postRunnable = postRunnable;
    }

    @Override
    public void run() {
        SaveResultCallback callback;
        FormRecord record = parent.task.reportScreen.buildRecordForSave(true, true, true);
        if (offlineRequested) {
            record.setOfflined(false);
        }
        callback = new SaveResultCallback(this);
        // Insert and Update are both rewritten to Post before sending, and each goes to its own
        // task type on the thread pool. Any other action sends nothing, so no callback fires and
        // postRunnable never runs.
        if (record.getAction() == FormRecord.RecordAction.Insert) {
            record.setAction(FormRecord.RecordAction.Post);
            parent.task.reportScreen.new InsertFormRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record, callback);
        } else if (record.getAction() == FormRecord.RecordAction.Update) {
            record.setAction(FormRecord.RecordAction.Post);
            parent.task.reportScreen.new UpdateFormRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record, callback);
        }
    }
}
