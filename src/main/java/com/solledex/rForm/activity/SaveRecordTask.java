/*
 * Builds the record to save from the screen and starts an InsertFormRecordTask or
 * UpdateFormRecordTask on the thread pool according to its action, with SaveRecordCallback
 * reporting the result.
 */
package com.solledex.rForm.activity;

import android.os.AsyncTask;

import com.solledex.rForm.beans.FormRecord;

class SaveRecordTask implements Runnable {

	final SaveFormRecordTask saveTask;
	final boolean forceOnline;

	SaveRecordTask(SaveFormRecordTask saveTask, boolean forceOnline) {
		this.saveTask = saveTask;
		this.forceOnline = forceOnline;
	}

	@Override
	public void run() {
		FormRecord savedRecord = saveTask.reportTask.screen.buildRecordForSave(true, true, true);
		// forceOnline clears the offlined flag here, and the same flag later makes
		// SaveRecordCallback delete the local Realm entities.
		if (forceOnline) {
			savedRecord.setOfflined(false);
		}

		final SaveRecordCallback saveCallback = new SaveRecordCallback(this, savedRecord);

		// A record whose action is neither Insert nor Update starts no task, so the callback is
		// never called.
		if (savedRecord.getAction() == FormRecord.RecordAction.Insert) {
			saveTask.reportTask.screen.new InsertFormRecordTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					savedRecord,
					saveCallback);

		} else if (savedRecord.getAction() == FormRecord.RecordAction.Update) {
			saveTask.reportTask.screen.new UpdateFormRecordTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					savedRecord,
					saveCallback);
		}
	}
}
