/*
 * Dialog button handler for saving: forceSave chooses, in ConfirmSaveRunnable, between the
 * two-pass offline save and the full post.
 */
package com.solledex.rForm.activity;

import android.content.DialogInterface;

import com.solledex.reportnow.util.RFormUtil;

class SaveClickListener implements DialogInterface.OnClickListener {
    final  ReportInScreen reportScreen;
    final  boolean forceSave;

    SaveClickListener(ReportInScreen reportInScreen, boolean forceSave) {
        this.reportScreen = reportInScreen;
        this.forceSave = forceSave;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            // Clicks while the screen is busy are ignored, so a second tap during a save does not
            // start another.
            if (!reportScreen.isBusy()) {
                reportScreen.runDeferred(new ConfirmSaveRunnable(this),true);
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.postFormRecordClicked", ex);
        }
    }
}
