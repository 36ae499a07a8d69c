/*
 * Second stage of menu handling, posted by MenuActionRunnable after edit mode is left. It branches
 * on the action id and either acts at once (back, submit, print, OCR capture, delete confirmation)
 * or first calls checkPendingChanges and lets one of the listener classes finish the job. Each
 * listener keeps a reference to this runnable to reach the screen. An exception is logged and
 * passed to showException, and isEditable is reset to false on every path.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

class MenuActionDispatchRunnable implements Runnable {
    final MenuActionRunnable actionRunnable;

    MenuActionDispatchRunnable(MenuActionRunnable actionRunnable) {
        this.actionRunnable = actionRunnable;
    }

    /**
     * Item ids are those ReportInScreen.onCreateOptionsMenu gives: 4 save or submit, 5 clear or
     * cancel, 6 delete, 7 reload, 8 add new, 9 search, 12 print, 13 previous, 14 next, 15 search
     * online, 16 search offline, 17 submit online, 18 save offline, 19 OCR.
     */
    @Override
    public void run() {
        try {
            // android.R.id.home is the action bar's up button, handled here as a back press.
            if (actionRunnable.action == android.R.id.home) {
                actionRunnable.screen.onBackPressed();
            } else if (actionRunnable.action == 4 ||
                    actionRunnable.action == 17 ||
                    actionRunnable.action == 18) {
                // Submit online (17) keeps the record offline only if it already was; the other
                // save actions pass false.
                boolean isOfflineRecord = actionRunnable.action == 17 &&
                        actionRunnable.screen.currentRecord != null && actionRunnable.screen.currentRecord.isOfflined();
                actionRunnable.screen.submitFormRecord(isOfflineRecord);
            } else if (actionRunnable.action == 9 ||
                    actionRunnable.action == 15 ||
                    actionRunnable.action == 16) {
                // Search is ignored while the screen is busy or when the report does not allow
                // browsing.
                if (!actionRunnable.screen.isBusy() && actionRunnable.screen.report.isAllowBrowse()) {
                    actionRunnable.screen.checkPendingChanges(new BrowseResultListener(this));
                }
            } else if (actionRunnable.action == 14) {
                // Browsing to the next record needs browsing allowed, an online screen, a current
                // record that is not offlined and a non-empty fieldValues map; otherwise the item
                // does nothing.
                if (actionRunnable.screen.report.isAllowBrowse() && actionRunnable.screen.isOnline() && actionRunnable.screen.currentRecord != null &&
                        !actionRunnable.screen.currentRecord.isOfflined() && actionRunnable.screen.fieldValues != null && !actionRunnable.screen.fieldValues.isEmpty()) {
                    actionRunnable.screen.checkPendingChanges(new BrowseNextListener(this));
                }
            } else if (actionRunnable.action == 13) {
                // Same preconditions as action 14, with BrowsePrevListener as the callback.
                if (actionRunnable.screen.report.isAllowBrowse() && actionRunnable.screen.isOnline() && actionRunnable.screen.currentRecord != null &&
                        !actionRunnable.screen.currentRecord.isOfflined() && actionRunnable.screen.fieldValues != null && !actionRunnable.screen.fieldValues.isEmpty()) {
                    actionRunnable.screen.checkPendingChanges(new BrowsePrevListener(this));
                }
            } else if (actionRunnable.action == 8) {
                actionRunnable.screen.checkPendingChanges(new ReturnToListListener(this));
            } else if (actionRunnable.action == 7) {
                actionRunnable.screen.checkPendingChanges(new ReloadOfflineListener(this));
            } else if (actionRunnable.action == 12) {
                actionRunnable.screen.printForm();
            } else if (actionRunnable.action == 6) {
                if (!actionRunnable.screen.isBusy()) {
                    // A cancelled screen with no record has nothing to delete, so this action
                    // closes the screen instead, after the pending-changes check.
                    if (actionRunnable.screen.cancelled && actionRunnable.screen.currentRecord == null) {
                        actionRunnable.screen.checkPendingChanges(new FinishScreenListener(this));
                    } else {
                        actionRunnable.screen.showConfirm(actionRunnable.screen.getResources().getString(R.string.Alert_Delete_Record), new DeleteConfirmListener(this), null);
                    }
                }
            } else if (actionRunnable.action == 5) {
                actionRunnable.screen.checkPendingChanges(new SaveOrFinishListener(this));
            } else if (actionRunnable.action == 19) {
                // OCR capture needs the report to allow it and a network connection; otherwise the
                // item does nothing.
                if (actionRunnable.screen.report.isAllowOCR() && RFormUtil.isNetworkAvailable()) {
                    actionRunnable.screen.captureOcrImage();
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);

            actionRunnable.screen.showException(ex);

        } finally {
            // Runs after both the normal path and the exception path.
            actionRunnable.screen.isEditable = false;
        }
    }
}
