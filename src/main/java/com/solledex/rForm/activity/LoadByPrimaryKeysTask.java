/*
 * Holds a screen and a map of primary key values. When run, it hands a LoadRecordRunnable built
 * from itself to the screen's runDeferred with true, and logs failures under the
 * loadFormRecordByPrimaryKeys tag.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

import java.util.LinkedHashMap;

class LoadByPrimaryKeysTask implements Runnable {
    final ReportInScreen screen;
    final LinkedHashMap primaryKeys;

    LoadByPrimaryKeysTask(ReportInScreen screen, LinkedHashMap primaryKeys) {
        this.screen = screen;
        this.primaryKeys = primaryKeys;
    }

    @Override
    public void run() {
        try {
            screen.runDeferred(new LoadRecordRunnable(this), true);
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.loadFormRecordByPrimaryKeys", e);
        }
    }
}
