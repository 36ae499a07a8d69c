/*
 * Transaction body used by LogoCacheTask. It writes the downloaded bitmap onto the stored logo
 * record for the downloader's report code and column. The write happens only when that record
 * already exists and a bitmap was decoded, so a missing record or a null image leaves the database
 * unchanged.
 */
package com.solledex.reportnow.util;

import io.realm.Realm;

class LogoCacheRealmCallback implements RealmUtil.RealmTransaction {
    final LogoCacheTask cacheTask;

    LogoCacheRealmCallback(LogoCacheTask pCacheTask) {

        cacheTask = pCacheTask;
    }

    @Override
    public void execute(Realm realm) {

        if (RealmUtil.getFormLogoEntity(realm,
                cacheTask.responseCallback.downloader.reportCode,
                cacheTask.responseCallback.downloader.column) != null && cacheTask.bitmap != null) {

            RealmUtil.saveFormLogoImage(realm,
                    cacheTask.responseCallback.downloader.reportCode,
                    cacheTask.responseCallback.downloader.column,
                    cacheTask.bitmap);
        }
    }
}
