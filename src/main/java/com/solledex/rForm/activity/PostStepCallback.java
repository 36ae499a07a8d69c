/*
 * Continues the post chain after validation: success runs the next step, here SaveRecordRunnable.
 * An error is logged, the busy dialog is hidden, the caller's callback, if any, receives it, and
 * the chain stops.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class PostStepCallback implements ReportInScreen.ActionCallback {
    final PostFormRecordRunnable parent;
    final Runnable nextStep;

    PostStepCallback(PostFormRecordRunnable parent, Runnable nextStep) {
        this.parent = parent;
        this.nextStep = nextStep;
    }

    @Override
    public void onSuccess() {
        nextStep.run();
    }

    @Override
    public void onError(Exception e) {
        RFormUtil.logException("ReportInScreen.postFormRecord", e);
        parent.task.reportScreen.hideBusyDialog();
        if (parent.task.callback != null) {
            parent.task.callback.onError(e);
        }
    }
}
