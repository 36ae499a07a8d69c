/*
 * Closes the screen through finish() when checkPendingChanges reports a false flag;
 * MenuActionDispatchRunnable uses it for action 6 on a cancelled screen that has no current
 * record.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class FinishScreenListener implements ReportInScreen.BooleanCallback {
    final MenuActionDispatchRunnable dispatchRunnable;

    FinishScreenListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onDecision(boolean isFinishing) {
        if (!isFinishing) {
            try {
                dispatchRunnable.actionRunnable.screen.finish();
            } catch (Exception ex) {
                RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
            }
        }
    }
}
