/*
 * Callback that MenuActionDispatchRunnable passes to checkPendingChanges for action 13; on a false
 * flag it asks the screen to reload its saved record.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class BrowsePrevListener implements ReportInScreen.BooleanCallback {
    final MenuActionDispatchRunnable dispatchRunnable;

    BrowsePrevListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onDecision(boolean isCancelled) {
        try {
            // A true flag or an offline screen leaves the record as it is; exceptions are logged,
            // not rethrown.
            if (!isCancelled && dispatchRunnable.actionRunnable.screen.isOnline()) {
                dispatchRunnable.actionRunnable.screen.reloadSavedRecord(null);
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
        }
    }
}
