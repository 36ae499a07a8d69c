/*
 * Worker-thread task that stores the report held by its OnlineReportFetcher in Realm under the
 * fetcher's report code. It logs any failure and closes the Realm instance in finally.
 */
package com.solledex.reportnow.util;

import io.realm.Realm;

class ReportSaveTask implements Runnable {
    final OnlineReportFetcher fetcher;

    ReportSaveTask(OnlineReportFetcher pFetcher) {

        fetcher = pFetcher;
    }

    @Override
    public void run() {

        Realm realm = null;

        try {

            realm = RealmUtil.getRealmInstance();

            RealmUtil.saveReportBean(realm, fetcher.reportCode, fetcher.reportHolder.get());
        }
        catch (Exception e) {

            RFormUtil.logException("RFormUtil.getOnlineReport", e);
        }
        finally {

            if (realm != null) {

                realm.close();
            }
        }
    }
}
