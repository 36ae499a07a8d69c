/*
 * Background task that stores a report type for a report code in Realm. It wraps the type from
 * typeHolder in a ReportTypeParams table and passes it to RealmUtil.saveReportFieldValues. Any
 * exception is logged, and the Realm is closed afterwards.
 */
package com.solledex.reportnow.util;

import app.files.ValueHolder;

import io.realm.Realm;

class ReportExtensionTask implements Runnable {

    final String reportCode;
    final ValueHolder typeHolder;

    ReportExtensionTask(WebServiceUtil webService, String reportCode, ValueHolder typeHolder) {
        this.reportCode = reportCode;
        this.typeHolder = typeHolder;
    }

    @Override
    public void run() {
        Realm realm = null;
        try {
            realm = RealmUtil.getRealmInstance();
            // The holder is read here, when ReportTypeParams is built, not when the task was
            // created.
            RealmUtil.saveReportFieldValues(realm, reportCode, new ReportTypeParams(this));
        } catch (Exception e) {
            RFormUtil.logException("WebServiceUtil.getReportExtension", e);
        } finally {
            if(realm != null) realm.close();
        }
    }
}
