/*
 * Handles action 5 after the pending-changes check: on a false flag it finishes a cancelled
 * screen; otherwise it starts a new record or clears the form state, depending on whether the
 * current record is new.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.FormRecord;

class SaveOrFinishListener implements ReportInScreen.BooleanCallback {
    final MenuActionDispatchRunnable dispatchRunnable;

    SaveOrFinishListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onDecision(boolean isFinishing) {
        if (!isFinishing) {
            try {
                ReportInScreen activity = dispatchRunnable.actionRunnable.screen;
                if (!activity.cancelled) {
                    // A missing record counts as new, as does one whose action is Insert; any
                    // other action has its form state cleared instead.
                    boolean isNewRecord = activity.currentRecord == null || activity.currentRecord.getAction() == FormRecord.RecordAction.Insert;
                    if (isNewRecord) {
                        activity.addFormRecord();
                    } else {
                        activity.clearFormState();
                    }
                } else {
                    activity.finish();
                }

            } catch (Exception ex) {
                RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
            }
        }
    }
}
