/*
 * Worker-thread task that opens a Realm instance and runs LogoCacheRealmCallback inside a
 * transaction to store the bitmap from a logo response. It logs any failure and closes the
 * instance in finally, whether or not the transaction succeeded.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;

import io.realm.Realm;

class LogoCacheTask implements Runnable {
    final LogoResponseCallback responseCallback;
    final Bitmap bitmap;

    LogoCacheTask(LogoResponseCallback pResponseCallback, Bitmap pBitmap) {

        responseCallback = pResponseCallback;
        bitmap = pBitmap;
    }

    @Override
    public void run() {

        Realm realm = null;

        try {

            realm = RealmUtil.getRealmInstance();

            RealmUtil.runInTransaction(realm, new LogoCacheRealmCallback(this));
        }
        catch (Exception e) {

            RFormUtil.logException("RFormUtil.getLogo", e);
        }
        finally {

            if (realm != null) {

                realm.close();
            }
        }
    }
}
