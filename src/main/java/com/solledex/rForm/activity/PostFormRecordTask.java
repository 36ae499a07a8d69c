/*
 * Entry of the record-post chain. It holds the screen, the offline request flag and the caller's
 * callback for every later step, and starts PostFormRecordRunnable either directly or after the
 * RTag confirmation popup succeeds.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class PostFormRecordTask implements Runnable {
    final ReportInScreen reportScreen;
    final boolean offlineRequested;
    final RFormUtil.FormRecordsResultCallback callback;

    PostFormRecordTask(ReportInScreen reportInScreen, boolean forceOfflineSave, RFormUtil.FormRecordsResultCallback callback) {
        this.reportScreen = reportInScreen;
        this.offlineRequested = forceOfflineSave;
        this.callback = callback;
    }

    @Override
    public void run() {
        Runnable postStep = new PostFormRecordRunnable(this);

        // The popup is shown only for an RTag-controlled report whose code matches the current
        // record, when that record is not offlined and the screen is online.
        if (reportScreen.report.isRTagControl() && reportScreen.report.getReportCode().equals(reportScreen.currentRecord.getReportCode
            ()) && !reportScreen.currentRecord.isOfflined() && reportScreen.isOnline()) {
            reportScreen.showRTagConfirmationPopup(new RTagControlCallback(this, postStep));
        } else {
            postStep.run();
        }
    }
}
