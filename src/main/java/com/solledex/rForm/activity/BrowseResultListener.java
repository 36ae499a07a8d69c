/*
 * Opens the search screen once checkPendingChanges gives a false flag for action 9, 15 or 16,
 * choosing the boolean passed to openSearchScreen from the action and connectivity.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class BrowseResultListener implements ReportInScreen.BooleanCallback {
    final MenuActionDispatchRunnable dispatchRunnable;

    BrowseResultListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onDecision(boolean isCancelled) {
        if (!isCancelled) {
            try {
                // Online search (15) also needs the screen to be online;
                // otherwise the last branch chooses by network availability.
                if (dispatchRunnable.actionRunnable.action == 15 && dispatchRunnable.actionRunnable.screen.isOnline()) {
                    dispatchRunnable.actionRunnable.screen.openSearchScreen(false);
                } else if (dispatchRunnable.actionRunnable.action == 16) {
                    dispatchRunnable.actionRunnable.screen.openSearchScreen(true);
                } else {

                    // Action 9, and action 15 while the screen is offline, land here: true is
                    // passed exactly when RFormUtil reports no online access.
                    dispatchRunnable.actionRunnable.screen.openSearchScreen(!RFormUtil.isOnlineAvailable());
                }
            } catch (Exception ex) {
                // A failure is only logged, so the menu flow carries on.
                RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
            }
        }
    }
}
