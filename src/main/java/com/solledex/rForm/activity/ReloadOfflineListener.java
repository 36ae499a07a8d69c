/*
 * Reloads the current record after checkPendingChanges gives a false flag for action 7.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class ReloadOfflineListener implements ReportInScreen.BooleanCallback {
    final MenuActionDispatchRunnable dispatchRunnable;

    ReloadOfflineListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onDecision(boolean isFinishing) {
        try {
            // An offlined record is reloaded even without connectivity; any other record, or no
            // record, needs RFormUtil.isOnlineAvailable to be true.
            if (!isFinishing && ((dispatchRunnable.actionRunnable.screen.currentRecord != null &&
                    dispatchRunnable.actionRunnable.screen.currentRecord.isOfflined()) || RFormUtil.isOnlineAvailable())) {
                dispatchRunnable.actionRunnable.screen.reloadRecord();
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
        }
    }
}
