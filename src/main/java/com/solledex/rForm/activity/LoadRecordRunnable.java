/*
 * Loads the screen's record by task.primaryKeys when run, logging any exception instead of letting
 * it escape the runnable.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class LoadRecordRunnable implements Runnable {
    final  LoadByPrimaryKeysTask task;

    LoadRecordRunnable(LoadByPrimaryKeysTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try{
            task.screen.loadFormRecordByPrimaryKeys(task.primaryKeys);
        }catch (Exception ex){
            RFormUtil.logException("ReportInScreen.loadFormRecordByPrimaryKeys",ex);
        }
    }
}
