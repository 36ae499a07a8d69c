/*
 * Background task that writes a list of report elements to Realm in one transaction through
 * ReportsSaveWriter. Any exception is logged, and the Realm is closed once opened.
 */
package com.solledex.reportnow.util;

import io.realm.Realm;

import java.util.ArrayList;

class ReportsSaveTask implements Runnable {

    /**
     * Raw list; every item must be an RnElement, or the writer's cast throws.
     */
    final ArrayList reports;

    ReportsSaveTask(WebServiceUtil webService, ArrayList reports) {
        this.reports = reports;
    }

    @Override
    public void run() {
        Realm realm = null;
        try {
            realm = RealmUtil.getRealmInstance();
            RealmUtil.RealmTransaction transaction = new ReportsSaveWriter(this);
            RealmUtil.runInTransaction(realm, transaction);
        } catch (Exception e) {
            RFormUtil.logException("WebServiceUtil.getReportsByUserId", e);
        } finally {
            if(realm != null) realm.close();
        }
    }
}
