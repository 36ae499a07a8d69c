package com.solledex.rForm.activity;

/**
 * forceSave saves twice (first pass false, then true) while submittingOffline is set; otherwise it runs the
 * full post, checking location and Bluetooth first for online RTag records.
 */
class ConfirmSaveRunnable implements Runnable {
    final  SaveClickListener listener;

    ConfirmSaveRunnable(SaveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.forceSave) {
            listener.reportScreen.submittingOffline = true;
            listener.reportScreen.saveRecord(false, new SaveCallbackHandler(this));
        } else {
            Runnable refreshRunnable = new RefreshRunnable(this);
            if (listener.reportScreen.report.isRTagControl() && listener.reportScreen.currentRecord != null && !listener.reportScreen
                .currentRecord.isOfflined()) {
                listener.reportScreen.ensureLocationAndBluetooth(false, true, refreshRunnable);
            } else {
                refreshRunnable.run();
            }
        }
    }
}
