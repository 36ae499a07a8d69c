package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.rForm.beans.FormRecord;

import io.realm.l0_2;

import java.util.LinkedHashMap;

/**
 * Forwards the save result to the action's callback, if any.
 */
class SaveRecordCallback implements RFormUtil.FormRecordsResultCallback {
	final SaveRecordTask task;
	final FormRecord savedRecord;

	SaveRecordCallback(SaveRecordTask task, FormRecord savedRecord) {
		this.task = task;
		this.savedRecord = savedRecord;
	}

	@Override
	public void onSuccess(LinkedHashMap<String, String> updatedFieldValues, FormRecord updatedRecord) {
		// A record saved online by force loses its local copy, looked up by report code and record
		// id.
		if(this.task.forceOnline) {
			l0_2 realm = RealmUtil.getRealmInstance();
			RealmUtil.deleteFormRecordEntities(realm, task.saveTask.action.screen.reportCode, savedRecord.getRecordId());
			realm.close();
		}

		if(this.task.saveTask.action.callback != null) {
			this.task.saveTask.action.callback.onSuccess(updatedFieldValues, updatedRecord);
		}
	}

	@Override
	public void onError(Exception error) {
		if(task.saveTask.action.callback != null) {
			task.saveTask.action.callback.onError(error);
		}
	}
}
