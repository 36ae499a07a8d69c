package com.solledex.rForm.activity;

import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

/**
 * Carries out the chosen menu action.
 */
class MenuActionDispatchRunnable implements Runnable {
    final MenuActionRunnable actionRunnable;

    MenuActionDispatchRunnable(MenuActionRunnable actionRunnable) {
        this.actionRunnable = actionRunnable;
    }

    @Override
    public void run() {
        try {
            if (actionRunnable.action == android.R.id.home) {
                actionRunnable.screen.onBackPressed();
            } else if (actionRunnable.action == R.id.menu_save_return ||
                    actionRunnable.action == R.id.menu_save_current ||
                    actionRunnable.action == R.id.menu_save_offline) {
                // menu_save_current keeps the record offline only if it already was; the other
                // save actions pass false.
                boolean isOfflineRecord = actionRunnable.action == R.id.menu_save_current &&
                        actionRunnable.screen.currentRecord != null && actionRunnable.screen.currentRecord.isOfflined();
                actionRunnable.screen.submitFormRecord(isOfflineRecord);
            } else if (actionRunnable.action == R.id.menu_search_options ||
                    actionRunnable.action == R.id.menu_search_current ||
                    actionRunnable.action == R.id.menu_search_offline) {
                // Browsing is ignored while busy or when the report does not allow it.
                if (!actionRunnable.screen.isBusy() && actionRunnable.screen.report.isAllowBrowse()) {
                    actionRunnable.screen.checkPendingChanges(new BrowseResultListener(this));
                }
            } else if (actionRunnable.action == R.id.menu_next_record) {
                // Next and previous need browsing allowed, online mode, an online current record
                // and loaded field values.
                if (actionRunnable.screen.report.isAllowBrowse() && actionRunnable.screen.isOnline() && actionRunnable.screen.currentRecord != null &&
                        !actionRunnable.screen.currentRecord.isOfflined() && actionRunnable.screen.fieldValues != null && !actionRunnable.screen.fieldValues.isEmpty()) {
                    actionRunnable.screen.checkPendingChanges(new BrowseNextListener(this));
                }
            } else if (actionRunnable.action == R.id.menu_prev_record) {
                if (actionRunnable.screen.report.isAllowBrowse() && actionRunnable.screen.isOnline() && actionRunnable.screen.currentRecord != null &&
                        !actionRunnable.screen.currentRecord.isOfflined() && actionRunnable.screen.fieldValues != null && !actionRunnable.screen.fieldValues.isEmpty()) {
                    actionRunnable.screen.checkPendingChanges(new BrowsePrevListener(this));
                }
            } else if (actionRunnable.action == R.id.menu_cancel_return) {
                actionRunnable.screen.checkPendingChanges(new ReturnToListListener(this));
            } else if (actionRunnable.action == R.id.menu_reload_current) {
                actionRunnable.screen.checkPendingChanges(new ReloadOfflineListener(this));
            } else if (actionRunnable.action == R.id.menu_print_form) {
                actionRunnable.screen.printForm();
            } else if (actionRunnable.action == R.id.menu_delete_current) {
                if (!actionRunnable.screen.isBusy()) {
                    // A cancelled screen without a record has nothing to delete, so it only closes
                    // after pending changes.
                    if (actionRunnable.screen.cancelled && actionRunnable.screen.currentRecord == null) {
                        actionRunnable.screen.checkPendingChanges(new FinishScreenListener(this));
                    } else {
                        actionRunnable.screen.showConfirm(actionRunnable.screen.getResources().getString(R.string.Alert_Delete_Record), new DeleteConfirmListener(this), null);
                    }
                }
            } else if (actionRunnable.action == R.id.menu_delete_offline) {
                actionRunnable.screen.checkPendingChanges(new SaveOrFinishListener(this));
            } else if (actionRunnable.action == R.id.menu_search_ocr) {
                // OCR capture needs the report feature and a network.
                if (actionRunnable.screen.report.isAllowOCR() && RFormUtil.isNetworkAvailable()) {
                    actionRunnable.screen.captureOcrImage();
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);

            actionRunnable.screen.showException(ex);

        } finally {
            // Editing is always switched off after any action, including failures.
            actionRunnable.screen.isEditable = false;
        }
    }
}
