/*
 * Prepares and starts the save of the current record. For an offlined record that already has an
 * id, changed fields that have an editor get their db value cleared, and then the server time is
 * synced. If the master record or any detail record needs validation for its action, a full record
 * is built and validated on the thread pool, with SaveRecordTask to run afterwards; otherwise
 * SaveRecordTask runs directly. Any exception hides the busy dialog, is shown to the user and is
 * passed to the callback.
 */
package com.solledex.rForm.activity;

import android.os.AsyncTask;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

class SaveFormRecordTask implements Runnable {
	final ReportSaveTask reportTask;

	SaveFormRecordTask(ReportSaveTask reportTask) {
		this.reportTask = reportTask;
	}

	@Override
	public void run() {

		try {
			if (reportTask.screen.currentRecord != null
					&& reportTask.screen.currentRecord.isOfflined()
					&& !RFormUtil.isEmpty(reportTask.screen.currentRecord
							.getRecordId())) { // offline edit of an existing
				// record: changed fields need special handling
				Iterator<?> iterator = reportTask.screen.currentRecord
						.getFields().values().iterator();
				while (iterator.hasNext()) {
					FormRecordField formRecordField = (FormRecordField) iterator
							.next();
					if (!formRecordField.isChanged()) { // unchanged fields
						// are left as they are
						continue;
					}
					if (!reportTask.screen.fieldWidgets
							.containsKey(formRecordField.getKey()))
						continue;
					// a changed field shown in an editor gets its db value
					// cleared
					formRecordField.setDbValue(null);
				}

			}
			reportTask.screen.syncServerTime();

			// True only when the save was forced online, the record is offlined and the network is
			// available; the validated copy is then marked as not offlined.
			final boolean isOfflined = reportTask.forceOnline
					&& reportTask.screen.currentRecord.isOfflined()
					&& RFormUtil.isOnlineAvailable();
			Runnable postRun = new SaveRecordTask(this,
					isOfflined);
			boolean hasValidateRecords = false;
			// The master record needs validation for an insert or update only when its report asks
			// for it.
			if ((reportTask.screen.currentRecord.getAction() == FormRecord.RecordAction.Insert && reportTask.screen.report
					.isValidateBeforeInsert())
					|| (reportTask.screen.currentRecord.getAction() == FormRecord.RecordAction.Update && reportTask.screen.report
							.isValidateBeforeUpdate()))
				hasValidateRecords = true;
			// Otherwise scan the detail records, stopping at the first one whose action, including
			// delete, needs validation.
			if (!hasValidateRecords
					&& reportTask.screen.currentRecord.getDetails() != null)
				for (ConcurrentLinkedQueue<FormRecord> records : reportTask.screen.currentRecord
						.getDetails().values()) {
					boolean exit = false;
					for (FormRecord record : records) {
						if ((record.getAction() == FormRecord.RecordAction.Insert && record
								.getReport().isValidateBeforeInsert())
								|| (record.getAction() == FormRecord.RecordAction.Update && record
										.getReport().isValidateBeforeUpdate())
								|| (record.getAction() == FormRecord.RecordAction.Delete && record
										.getReport().isValidateBeforeDelete())) {
							hasValidateRecords = true;
							exit = true;
							break;
						}
					}
					if (exit)
						break;
				}
			if (hasValidateRecords) {
				// The full record for validation is built once, and only when some record needs
				// validation.
				FormRecord fullRecord = reportTask.screen.buildRecordForSave(
						false, false, true);
				if (isOfflined)
					fullRecord.setOfflined(false);
				reportTask.screen.new ValidateDeleteTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								fullRecord,
								new SaveRecordErrorListener(this,
										postRun));
			} else {
				postRun.run();
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.saveFormRecord", e);
			reportTask.screen.hideBusyDialog();

			reportTask.screen.showException(e);
			if (reportTask.callback != null)
				reportTask.callback.onError(e);
		}
	}
}
