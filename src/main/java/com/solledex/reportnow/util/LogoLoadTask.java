/*
 * Worker-thread task that opens a Realm instance and, through LogoRealmCallback inside a
 * transaction, writes the bitmap in its ValueHolder onto the stored logo record for the given
 * report code and column. Failures are logged, and the instance is closed in finally.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;

import app.files.ValueHolder;

import io.realm.Realm;

class LogoLoadTask implements Runnable {
    final String reportCode;
    final String column;
    final ValueHolder<Bitmap> bitmapHolder;

    LogoLoadTask(String pReportCode, String pColumn, ValueHolder<Bitmap> pBitmapHolder) {

        reportCode = pReportCode;
        column = pColumn;
        bitmapHolder = pBitmapHolder;
    }

    @Override
    public void run() {

        Realm realm = null;

        try {

            realm = RealmUtil.getRealmInstance();

            RealmUtil.runInTransaction(realm, new LogoRealmCallback(this));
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
