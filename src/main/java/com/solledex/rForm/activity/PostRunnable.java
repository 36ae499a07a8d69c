/*
 * Final step of the post chain: reads the report code and key map that SaveResultCallback stored
 * in the shared holders and starts PostFormRecordTask2 on the thread pool, with ForwardingCallback
 * relaying its outcome.
 */
package com.solledex.rForm.activity;

import android.os.AsyncTask;

import com.solledex.reportnow.util.RFormUtil;

import app.files.ValueHolder;

class PostRunnable implements Runnable {
    final PostFormRecordRunnable parent;
    final ValueHolder reportCodeHolder;
    final ValueHolder keysHolder;

    PostRunnable(PostFormRecordRunnable parent, ValueHolder reportCodeHolder, ValueHolder keysHolder) {
        this.parent = parent;
        this.reportCodeHolder = reportCodeHolder;
        this.keysHolder = keysHolder;
    }

    @Override
    public void run() {
        try {
            ForwardingCallback forwardingCallback = new ForwardingCallback(this);
            // Runs only from SaveResultCallback.onSuccess, after both holders have been set.
            parent.task.reportScreen.new PostFormRecordTask2()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportCodeHolder.get(), keysHolder.get(), forwardingCallback);
        } catch (Exception ex) {
            // A failure to start the task is handled like other setup errors: the busy dialog is
            // hidden, the error is shown and the caller's callback is told.
            RFormUtil.logException("ReportInScreen.postFormRecord", ex);

            parent.task.reportScreen.hideBusyDialog();
            parent.task.reportScreen.showException(ex);
            if (parent.task.callback != null) {
                parent.task.callback.onError(ex);
            }
        }
    }
}
