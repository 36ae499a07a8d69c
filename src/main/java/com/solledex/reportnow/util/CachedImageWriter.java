/*
 * Realm transaction that saves the holder's value, cast to Bitmap, as the logo image of an
 * existing form logo entity. Nothing is written when no entity exists or the holder is empty.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;

import io.realm.Realm;

class CachedImageWriter implements RealmUtil.RealmTransaction {

    final CachedImageTask task;

    CachedImageWriter(CachedImageTask task) {
        this.task = task;
    }

    @Override
    public void execute(Realm realm) {
        if(RealmUtil.getFormLogoEntity(realm, task.reportCode, task.fieldName) != null && task.holder.get() != null) {
            RealmUtil.saveFormLogoImage(realm, task.reportCode, task.fieldName, (Bitmap) task.holder.get());
        }
    }
}
