/*
 * Starts a non-forced post of the current record through the screen, with RefreshCallback handling
 * the outcome.
 */
package com.solledex.rForm.activity;

class RefreshRunnable implements Runnable {
    final ConfirmSaveRunnable confirmRunnable;

    RefreshRunnable(ConfirmSaveRunnable confirmRunnable) {
        this.confirmRunnable = confirmRunnable;
    }

    @Override
    public void run() {
        confirmRunnable.listener.reportScreen.postFormRecord(false, new RefreshCallback(this));
    }
}
