/*
 * Result handler for the RTag popup shown inside PostFormRecordRunnable when no validation is
 * needed. Success runs SaveRecordRunnable. An error is logged, hides the busy dialog and is passed
 * to the caller's callback when one was given.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class RTagStepCallback implements ReportInScreen.ActionCallback {
    final PostFormRecordRunnable parent;
    final Runnable nextStep;

    RTagStepCallback(PostFormRecordRunnable parent, Runnable nextStep) {
        this.parent = parent;
        this.nextStep = nextStep;
    }

    @Override
    public void onError(Exception e) {
        RFormUtil.logException("ReportInScreen.postFormRecord", e);
        parent.task.reportScreen.hideBusyDialog();
        if (parent.task.callback != null) {
            parent.task.callback.onError(e);
        }
    }

    @Override
    public void onSuccess() {
        nextStep.run();
    }
}
