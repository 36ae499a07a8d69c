/*
 * Realm transaction that stores a downloaded button bitmap as a form logo image. It writes only
 * when a logo entity already exists for the load task's report code and field, and the bitmap is
 * non-null.
 */
package com.solledex.reportnow.util;

import io.realm.Realm;

class BitmapCacheWriter implements RealmUtil.RealmTransaction {

    final CacheBitmapTask task;

    BitmapCacheWriter(CacheBitmapTask task) {
        this.task = task;
    }

    @Override
    public void execute(Realm realm) {
        if(RealmUtil.getFormLogoEntity(realm, task.owner.loadTask.reportCode, task.owner.loadTask.fieldName) != null
            && task.bitmap != null) {
            RealmUtil.saveFormLogoImage(realm, task.owner.loadTask.reportCode,
                task.owner.loadTask.fieldName, task.bitmap);
        }
    }
}
