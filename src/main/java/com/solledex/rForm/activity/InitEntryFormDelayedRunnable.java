/*
 * Last step of entry-form setup, run 200 ms after InitEntryFormTask shows the layout: reports
 * completion as true with the original callback, logging any error.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class InitEntryFormDelayedRunnable implements Runnable {
    final InitEntryFormTask task;

    InitEntryFormDelayedRunnable(InitEntryFormTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.screen.finishedInitEntryForm(true, task.callback);
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.initEntryForm", e);
        }
    }
}
