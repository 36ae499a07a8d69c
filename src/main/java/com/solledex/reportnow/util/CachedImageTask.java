/*
 * Background task that opens a Realm and runs a CachedImageWriter transaction, which stores the
 * bitmap held in a ValueHolder as a form logo image. Exceptions are logged rather than thrown, and
 * the Realm is closed once opened.
 */
package com.solledex.reportnow.util;

import app.files.ValueHolder;

import io.realm.Realm;

class CachedImageTask implements Runnable {

    final String reportCode;
    final String fieldName;
    /**
     * Read inside the transaction, not here, so whatever the holder contains at run time is what
     * gets saved.
     */
    final ValueHolder holder;

    CachedImageTask(String reportCode, String fieldName, ValueHolder holder) {
        this.reportCode = reportCode;
        this.fieldName = fieldName;
        this.holder = holder;
    }

    @Override
    public void run() {
        Realm realm = null;
        try {
            realm = RealmUtil.getRealmInstance();
            RealmUtil.RealmTransaction transaction = new CachedImageWriter(this);
            RealmUtil.runInTransaction(realm, transaction);
        } catch (Exception e) {
            RFormUtil.logException("RFormUtil.getButtonImage", e);
        } finally {
            if(realm != null) realm.close();
        }
    }
}
