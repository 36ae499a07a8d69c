/*
 * Transaction body for LogoLoadTask: stores the holder's bitmap on the existing logo record for
 * the task's report code and column, and does nothing when the record is absent or the holder is
 * empty.
 */
package com.solledex.reportnow.util;

import io.realm.Realm;

class LogoRealmCallback implements RealmUtil.RealmTransaction {
    final LogoLoadTask task;

    LogoRealmCallback(LogoLoadTask pTask) {

        task = pTask;
    }

    @Override
    public void execute(Realm realm) {

        if (RealmUtil.getFormLogoEntity(realm, task.reportCode, task.column) != null && task.bitmapHolder.get() != null) {

            RealmUtil.saveFormLogoImage(realm, task.reportCode, task.column, task.bitmapHolder.get());
        }
    }
}
