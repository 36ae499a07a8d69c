/*
 * Runs on the RealmUtil executor to cache a downloaded button bitmap. It opens a Realm instance
 * and runs a BitmapCacheWriter transaction for the owning callback's report code and field. Any
 * exception is logged, and the Realm is closed in finally once it was opened.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;

import io.realm.Realm;

class CacheBitmapTask implements Runnable {

    final ButtonImageCallback owner;
    final Bitmap bitmap;

    CacheBitmapTask(ButtonImageCallback owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        Realm realm = null;
        try {
            realm = RealmUtil.getRealmInstance();
            RealmUtil.RealmTransaction transaction = new BitmapCacheWriter(this);
            RealmUtil.runInTransaction(realm, transaction);
        } catch (Exception e) {
            RFormUtil.logException("RFormUtil.getButtonImage", e);
        } finally {
            if(realm != null) realm.close();
        }
    }
}
