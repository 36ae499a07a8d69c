/*
 * Realm transaction that saves each report in the task's list, in list order, with
 * saveReportEntity; an item that is not an RnElement throws ClassCastException.
 */
package com.solledex.reportnow.util;

import com.solledex.reportnow.beans.RnElement;

import io.realm.Realm;

class ReportsSaveWriter implements RealmUtil.RealmTransaction {

    final ReportsSaveTask task;

    ReportsSaveWriter(ReportsSaveTask task) {
        this.task = task;
    }

    @Override
    public void execute(Realm realm) {
        for(Object elementObj : task.reports) {
            RnElement element = (RnElement) elementObj;
            RealmUtil.saveReportEntity(realm, element);
        }
    }
}
