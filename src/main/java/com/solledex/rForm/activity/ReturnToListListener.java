/*
 * Starts a new record through addFormRecord once checkPendingChanges gives a false flag for action
 * 8, logging any exception.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class ReturnToListListener implements ReportInScreen.BooleanCallback {
    final MenuActionDispatchRunnable dispatchRunnable;

    ReturnToListListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onDecision(boolean isCancelled) {
        // A true flag leaves the current form untouched.
        if (!isCancelled) {
            try {
                dispatchRunnable.actionRunnable.screen.addFormRecord();
            } catch (Exception ex) {
                RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
            }
        }
    }
}
