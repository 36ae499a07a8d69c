/*
 * Chooses how the entry screen gets its first record from the screen's fieldValues and
 * currentRecord, then shows the base layout and posts the finishing step 200 ms later. With no
 * field values it loads the current record, opens search for read-only browsable reports, or adds
 * a new record. A lone record id loads that record, and other values load by primary keys. Errors
 * are logged.
 */
package com.solledex.rForm.activity;

import android.view.View;

import com.solledex.reportnow.util.RFormUtil;

class InitEntryFormTask implements Runnable {
    final ReportInScreen screen;
    final ReportInScreen.ResultCallback callback;

    InitEntryFormTask(ReportInScreen screen, ReportInScreen.ResultCallback callback) {
        this.screen = screen;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (screen.fieldValues == null || screen.fieldValues.isEmpty()) {
                if (screen.currentRecord != null) {
                    screen.loadFormRecord(screen.currentRecord, null);
                } else {
                    if (screen.report.isReadOnly() && screen.report.isAllowBrowse()) {
                        // Search opens in offline mode exactly when no network is reported.
                        screen.openSearchScreen(RFormUtil.isOnlineAvailable() ? false : true);
                    } else {
                        screen.addFormRecord();
                    }
                }
            } else if (screen.fieldValues.size() == 1 && screen.fieldValues.containsKey("__RECORDID__")) {
                screen.loadFormRecordById(screen.fieldValues.get("__RECORDID__"));
            } else {
                // Without primary key values nothing is loaded, but the layout is still shown and
                // the finishing step still posted.
                if (screen.hasPrimaryKeyValues()) {
                    screen.loadFormRecordByPrimaryKeys(screen.fieldValues);
                }
            }

            screen.baseLayout.setVisibility(View.VISIBLE);
            screen.handler.postDelayed(new InitEntryFormDelayedRunnable(this), 200);
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.initEntryForm", e);
        }
    }
}
