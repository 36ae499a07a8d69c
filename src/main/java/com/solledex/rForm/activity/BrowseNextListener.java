/*
 * Callback that MenuActionDispatchRunnable passes to checkPendingChanges for action 14; on a false
 * flag it asks the screen to reload its saved record quietly.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class BrowseNextListener implements ReportInScreen.BooleanCallback {
    final MenuActionDispatchRunnable dispatchRunnable;

    BrowseNextListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onDecision(boolean isCancelled) {
        try {
            // A true flag or an offline screen leaves the record as it is; exceptions are logged,
            // not rethrown.
            if (!isCancelled && dispatchRunnable.actionRunnable.screen.isOnline()) {
                dispatchRunnable.actionRunnable.screen.reloadSavedRecordQuietly(null);
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
        }
    }
}
