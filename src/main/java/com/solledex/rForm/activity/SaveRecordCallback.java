/*
 * Receives the outcome of the insert or update started by SaveRecordTask and forwards it to the
 * report task's callback when one is set; on success with forceOnline, it first deletes the saved
 * record's local entities from Realm.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.rForm.beans.FormRecord;

import io.realm.Realm;

import java.util.LinkedHashMap;

class SaveRecordCallback implements RFormUtil.FormRecordsResultCallback {
	final SaveRecordTask task;
	final FormRecord savedRecord;

	SaveRecordCallback(SaveRecordTask task, FormRecord savedRecord) {
		this.task = task;
		this.savedRecord = savedRecord;
	}

	@Override
	public void onSuccess(LinkedHashMap<String, String> updatedFieldValues, FormRecord updatedRecord) {
		if(this.task.forceOnline) {
			// A Realm instance is opened just for this delete, keyed by the screen's reportCode
			// and the saved record's id.
			Realm realm = RealmUtil.getRealmInstance();
			RealmUtil.deleteFormRecordEntities(realm, task.saveTask.reportTask.screen.reportCode, savedRecord.getRecordId());
			realm.close();
		}

		if(this.task.saveTask.reportTask.callback != null) {
			this.task.saveTask.reportTask.callback.onSuccess(updatedFieldValues, updatedRecord);
		}
	}

	@Override
	public void onError(Exception error) {
		if(task.saveTask.reportTask.callback != null) {
			task.saveTask.reportTask.callback.onError(error);
		}
	}
}
