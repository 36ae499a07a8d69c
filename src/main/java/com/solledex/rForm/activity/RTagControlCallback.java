/*
 * Result handler for the RTag confirmation popup shown by PostFormRecordTask. Success starts
 * PostFormRecordRunnable. An error is logged, hides the busy dialog and ends the post with the
 * caller's callback notified.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class RTagControlCallback implements ReportInScreen.ActionCallback {
    final  PostFormRecordTask task;
    final Runnable nextStep;

    RTagControlCallback(PostFormRecordTask task, Runnable nextStep) {
        this.task = task;
        this.nextStep = nextStep;
    }

    @Override
    public void onError(Exception e) {
        RFormUtil.logException("ReportInScreen.postFormRecord", e);
        task.reportScreen.hideBusyDialog();
        if (task.callback != null) {
            task.callback.onError(e);
        }
    }

    @Override
    public void onSuccess() {
        nextStep.run();
    }
}
