/*
 * Positive-button handler for the delete confirmation dialog: if the current record is offlined or
 * online access exists, it builds a DeleteRecordRunnable and runs it, first going through
 * ensureLocationAndBluetooth when isRTagControl is true and the record is not offlined.
 */
package com.solledex.rForm.activity;

import android.content.DialogInterface;

import com.solledex.reportnow.util.RFormUtil;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final MenuActionDispatchRunnable dispatchRunnable;

    DeleteConfirmListener(MenuActionDispatchRunnable dispatchRunnable) {
        this.dispatchRunnable = dispatchRunnable;
    }

    @Override
	public void onClick(DialogInterface dialog, int buttonId) {
        try {
            ReportInScreen act = dispatchRunnable.actionRunnable.screen;
            // With neither an offlined record nor online access, the click does nothing.
            if ((act.currentRecord != null && act.currentRecord.isOfflined()) || RFormUtil.isOnlineAvailable()) {
                final DeleteRecordRunnable deleteFormRecord = new DeleteRecordRunnable(this);
                if (act.report.isRTagControl() && act.currentRecord != null && !act.currentRecord.isOfflined()) {
                    act.ensureLocationAndBluetooth(true, true, deleteFormRecord);
                } else {
                    deleteFormRecord.run();
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
        }
    }
}
