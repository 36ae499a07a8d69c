/*
 * Action callback for a save step: success runs the given action; an error is logged, the busy
 * dialog hidden and the error passed on to the report task's callback if there is one.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class SaveRecordErrorListener implements ReportInScreen.ActionCallback {
    final SaveFormRecordTask saveTask;
    final Runnable successAction;

    SaveRecordErrorListener(SaveFormRecordTask saveTask, Runnable successAction) {
        this.saveTask = saveTask;
        this.successAction = successAction;
    }

    @Override
    public void onError(Exception error) {
        RFormUtil.logException("ReportInScreen.saveFormRecord", error);

        saveTask.reportTask.screen.hideBusyDialog();

        if (saveTask.reportTask.callback != null) {
            saveTask.reportTask.callback.onError(error);
        }
    }

    @Override
    public void onSuccess() {
        successAction.run();
    }
}
